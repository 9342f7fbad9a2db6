/*
 * Hooks called before and after persisting, updating and removing an entity, given the
 * EntityManager in use.
 */
package lib.db.trigger;

import javax.persistence.EntityManager;

public interface Trigger<T> {
    void onPrePersist(EntityManager em, T obj);
    void onPostPersist(EntityManager em, T obj);
    void onPreUpdate(EntityManager em, T obj);
    void onPostUpdate(EntityManager em, T obj);
    void onPreRemove(EntityManager em, T obj);
    void onPostRemove(EntityManager em, T obj);
}
