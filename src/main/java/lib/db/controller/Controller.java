package lib.db.controller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import lib.db.trigger.Trigger;

/**
 * Класс-обёртка для удобной работы с базами данных
 * @param <T> Класс, ассоциируемый с таблицей БД, для взаимодействий с ней
 */
public class Controller<T> extends AbstractController implements Trigger<T>{
    private final Class<T> type;
    /**
     * Triggers fire in the order they were added. A trigger added twice fires twice.
     */
    private final List<Trigger<T>> triggers;

    /**
     * Создает контроллер
     * @param persistenceUnitName Имя единицы персистентности из *.xml файла
     * @param type Класс, ассоциируемый с таблицей БД
     */
    public Controller(String persistenceUnitName, Class<T> type){
        super(persistenceUnitName);
        this.type = type;
        this.triggers = new ArrayList<>();
    }

    /**
     * Добавление триггера для слушания событий по работе с таблицей
     * @param trigger - Тригер для добавления.
     */
    public void addTrigger(Trigger<T> trigger){
        triggers.add(trigger);
    }
    
    /**
     * Удаление триггера для слушания событий по работе с таблицей
     * @param trigger - Тригер для удаления.
     */
    public void removeTrigger(Trigger<T> trigger){
        // If the trigger was added more than once, only its first occurrence is removed.
        triggers.remove(trigger);
    }
    
    /**
     * Вставляет новое значение в БД
     * @param obj Данные для вставки (Автоматически ассоциируется с таблицей)
     */
    public void insert(T obj){
        // Pre triggers run before the transaction opens and post triggers only after commit, so a
        // commit that throws skips the post step.
        onPrePersist(em, obj);
        em.getTransaction().begin();
        try{
            em.persist(obj);
            em.getTransaction().commit();
        }finally{
            if(em.getTransaction().isActive())
                em.getTransaction().rollback();
        }
        onPostPersist(em, obj);
    }

    /**
     * Обновление существующей записи в БД
     * @param queryName Именованный запрос, хранимый в класе запроса
     * (класс, ассоциируемый с таблицей)
     * @param obj - Новое значение; параметры запроса заполняются значениями
     * полей класса с совпадающими именами
     * @return True - в случае если запрос что-то изменил в таблице.
     */
    public boolean update(String queryName, T obj){
        onPreUpdate(em, obj);
        TypedQuery<T> query = em.createNamedQuery(queryName, type);
        // Every field declared directly on the object's own class is offered under its own name;
        // inherited fields are not. Setting a name the query lacks throws
        // IllegalArgumentException, which is caught, so only fields matching a query parameter get
        // bound.
        for(Field field : obj.getClass().getDeclaredFields()) {
            // Needed so that private fields can be read.
            if(!field.isAccessible())
                field.setAccessible(true);
            try {
                query.setParameter(field.getName(), field.get(obj));
            } catch (IllegalArgumentException | IllegalAccessException ex) {}
        }
        em.getTransaction().begin();
        boolean success;
        try{
            // True when at least one row changed. Zero rows gives false, not an error.
            success = query.executeUpdate() > 0;
            em.getTransaction().commit();
        }finally{
            if(em.getTransaction().isActive())
                em.getTransaction().rollback();
        }
        onPostUpdate(em, obj);
        return success;
    }
    
    /**
     * Вставка либо обновление записи в БД
     * @param obj Данные для вставки (Автоматически ассоциируется с таблицей)
     */
    public void merge(T obj){
        onPreUpdate(em, obj);
        em.getTransaction().begin();
        try{
            // Post triggers receive the managed copy that merge returns, not the object passed in.
            obj = em.merge(obj);
            em.getTransaction().commit();
        }finally{
            if(em.getTransaction().isActive())
                em.getTransaction().rollback();
        }
        onPostUpdate(em, obj);
    }
    
    /** 
     * Удаление записи из БД. Исходя из аннотаций, заданных в классе таблицы.
     * @param obj - Объект для удаление.
     */
    public void delete(T obj){
        onPreRemove(em, obj);
        em.getTransaction().begin();
        try{
            // remove accepts only an object managed by this EntityManager, such as one loaded through
            // it.
            em.remove(obj);
            em.getTransaction().commit();
        }finally{
            if(em.getTransaction().isActive())
                em.getTransaction().rollback();
        }
        onPostRemove(em, obj);
    }
   
    /**
     * Выборка одной записи из БД
     * @param queryName Именованный запрос, хранимый в класе запроса
     * (класс, ассоциируемый с таблицей)
     * @param params Параметры для замены в запросе
     * @return Объект, ассоциируемый с таблицей, либо null, если ничего не найдено
     */
    public T querySingle(String queryName, Pair<String, Object>... params){
        return super.querySingle(queryName, type, params);
    }
    
    /**
     * Выборка одной записи из БД
     * @param sql JPQL запрос
     * @param params Параметры для замены в запросе, в формате Pair (ключ - имя
     * параметра в запросе)
     * @return Объект, ассоциируемый с таблицей, либо null, если ничего не найдено
     */
    public T querySingleNative(String sql, Pair<String, Object>... params){
        return super.querySingleNative(sql, type, params);
    }
    
    /**
     * Выборка всех записей из БД по переданному запросу
     * @param queryName Именованный запрос, хранимый в класе запроса
     * (класс, ассоциируемый с таблицей)
     * @param params Параметры для замены в запросе, в формате Pair (ключ - имя
     * параметра в запросе)
     * @return Объекты, ассоциируемые с таблицей для дальнейшей обработки
     */
    public List<T> queryAll(String queryName, Pair<String, Object>... params){
        return super.queryAll(queryName, type, params);
    }
    
    /**
     * Выборка всех записей из БД по переданному запросу
     * @param sql JPQL запрос
     * @param params Параметры для замены в запросе, в формате Pair (ключ - имя
     * параметра в запросе)
     * @return Объекты, ассоциируемые с таблицей для дальнейшей обработки
     */
    public List<T> queryAllNative(String sql, Pair<String, Object>... params){
        return super.queryAllNative(sql, type, params);
    }

    /**
     * The controller is itself a Trigger and forwards each event to every registered trigger.
     */
    @Override
    public void onPrePersist(EntityManager em, T obj){
        for(Trigger<T> trigger : triggers){
            trigger.onPrePersist(em, obj);
        }
    }

    @Override
    public void onPostPersist(EntityManager em, T obj){
        for(Trigger<T> trigger : triggers){
            trigger.onPostPersist(em, obj);
        }
    }

    @Override
    public void onPreUpdate(EntityManager em, T obj){
        for(Trigger<T> trigger : triggers){
            trigger.onPreUpdate(em, obj);
        }
    }

    @Override
    public void onPostUpdate(EntityManager em, T obj){
        for(Trigger<T> trigger : triggers){
            trigger.onPostUpdate(em, obj);
        }
    }

    @Override
    public void onPreRemove(EntityManager em, T obj){
        for(Trigger<T> trigger : triggers){
            trigger.onPreRemove(em, obj);
        }
    }

    @Override
    public void onPostRemove(EntityManager em, T obj){
        for(Trigger<T> trigger : triggers){
            trigger.onPostRemove(em, obj);
        }
    }
}
