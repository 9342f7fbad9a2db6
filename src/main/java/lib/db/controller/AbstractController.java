/*
 * Runs JPA queries through the one EntityManager held in em: named queries or JPQL strings, with
 * parameters bound by name from key/value pairs, returning a single entity or a list. Subclasses
 * share em for their own writes. Call close() once work is done; after that em is closed and no
 * helper works.
 */
package lib.db.controller;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.Persistence;
import javax.persistence.TypedQuery;

/**
 * Base for database helpers. Each instance owns one EntityManager and its factory, which close()
 * releases.
 */
public abstract class AbstractController implements AutoCloseable{
    protected final EntityManager em;

    public AbstractController(String persistenceUnitName){
        // Only the manager is kept; close() reaches the factory through it.
        em = Persistence.createEntityManagerFactory(persistenceUnitName).createEntityManager();
    }

    public <T> T querySingle(String queryName, Class<T> type, Pair<String, Object>... params){
        TypedQuery<T> query = em.createNamedQuery(queryName, type);
        bindParams(query, params);
        // With one row at most, several matches give the first row instead of
        // NonUniqueResultException, and no match gives null.
        query.setMaxResults(1);
        try{
            return query.getSingleResult();
        }catch(NoResultException ex){
            return null;
        }
    }
    public <T> T querySingleNative(String sql, Class<T> type, Pair<String, Object>... params){
        // createQuery parses sql as JPQL.
        TypedQuery<T> query = em.createQuery(sql, type);
        bindParams(query, params);
        query.setMaxResults(1);
        try{
            return query.getSingleResult();
        }catch(NoResultException ex){
            return null;
        }
    }
    
    public <T> List<T> queryAll(String queryName, Class<T> type, Pair<String, Object>... params){
        TypedQuery<T> query = em.createNamedQuery(queryName, type);
        bindParams(query, params);
        try{
            return query.getResultList();
        }catch(NoResultException ex){
            return new ArrayList<>();
        }
    }
    public <T> List<T> queryAllNative(String sql, Class<T> type, Pair<String, Object>... params){
        TypedQuery<T> query = em.createQuery(sql, type);
        bindParams(query, params);
        try{
            return query.getResultList();
        }catch(NoResultException ex){
            return new ArrayList<>();
        }
    }
    
    /**
     * Binds each pair by name; a name absent from the query makes setParameter throw
     * IllegalArgumentException to the caller. With no pairs passed, nothing is bound.
     */
    protected <T> void bindParams(TypedQuery<T> query, Pair<String, Object>[] params){
        for(Pair<String, Object> param : params){
            query.setParameter(param.getKey(), param.getValue());
        }
    }
    
    @Override
    public void close(){
        // Read before em.close(), since a closed manager cannot return its factory.
        EntityManagerFactory factory = em.getEntityManagerFactory();
        em.close();
        factory.close();
    }
}
