/*
 * Tests Controller and GenericController against the "example" unit using Note. Before each test
 * two controllers are opened. Writes mostly go through notes and reads through other, so a
 * successful read shows the write reached the database and is not only held by one controller.
 * Tests reach into notes.em, which is visible within the package, to check transaction state and
 * which instances are managed.
 */
package lib.db.controller;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import example.Note;
import lib.db.trigger.Trigger;

/**
 * All tests share one in-memory database, so each works on titles of its own.
 */
public class ControllerTest{
    /**
     * Same text as the Note.byTitle named query. The *Native methods take it so their results can
     * be compared with the named-query ones.
     */
    private static final String BY_TITLE = "SELECT n FROM Note n WHERE n.title = :title ORDER BY n.id";

    private Controller<Note> notes;
    private Controller<Note> other;

    @Before
    public void open(){
        notes = new Controller<>("example", Note.class);
        other = new Controller<>("example", Note.class);
    }

    @After
    public void close(){
        notes.close();
        other.close();
    }

    /**
     * Builds the one :title parameter that the by-title query binds.
     */
    private static Pair<String, Object> title(String title){
        return new Pair<>("title", title);
    }

    /**
     * Keeps only the texts, so assertions check content and order without the generated ids.
     */
    private static List<String> texts(List<Note> found){
        List<String> texts = new ArrayList<>();
        for(Note note : found){
            texts.add(note.getText());
        }
        return texts;
    }

    @Test
    public void insertedRowIsSeenByAnotherController(){
        notes.insert(new Note("insert", "a"));
        assertEquals("a", other.querySingle("Note.byTitle", title("insert")).getText());
    }

    @Test
    public void querySingleGivesFirstMatchOrNull(){
        notes.insert(new Note("single", "first"));
        notes.insert(new Note("single", "second"));
        assertEquals("first", other.querySingle("Note.byTitle", title("single")).getText());
        assertEquals("first", other.querySingleNative(BY_TITLE, title("single")).getText());
        assertNull(other.querySingle("Note.byTitle", title("no such title")));
        assertNull(other.querySingleNative(BY_TITLE, title("no such title")));
    }

    @Test
    public void queryAllGivesMatchesInOrder(){
        notes.insert(new Note("all", "a"));
        notes.insert(new Note("all", "b"));
        assertEquals(Arrays.asList("a", "b"), texts(other.queryAll("Note.byTitle", title("all"))));
        assertEquals(Arrays.asList("a", "b"), texts(other.queryAllNative(BY_TITLE, title("all"))));
        assertTrue(other.queryAll("Note.byTitle", title("no such title")).isEmpty());
        assertTrue(other.queryAllNative(BY_TITLE, title("no such title")).isEmpty());
    }

    @Test
    public void updateBindsFieldsByName(){
        notes.insert(new Note("update", "old"));
        assertTrue(notes.update("Note.setText", new Note("update", "new")));
        assertEquals("new", other.querySingle("Note.byTitle", title("update")).getText());
        assertFalse(notes.update("Note.setText", new Note("no such title", "new")));
    }

    @Test
    public void mergeInsertsNewAndUpdatesDetached(){
        notes.merge(new Note("merge", "a"));
        // Read through other, this instance is not managed by notes.em, so the later merge must
        // copy it in.
        Note detached = other.querySingle("Note.byTitle", title("merge"));
        Recorder recorder = new Recorder("r", new ArrayList<>());
        notes.addTrigger(recorder);
        detached.setText("b");
        notes.merge(detached);
        // The trigger must receive the managed copy that merge produces, not the detached instance
        // that was passed in.
        assertNotSame(detached, recorder.last);
        assertTrue(notes.em.contains(recorder.last));
        // A freshly opened controller sees exactly one row with text "b". This shows the second
        // merge updated the row instead of inserting another.
        try(Controller<Note> third = new Controller<>("example", Note.class)){
            assertEquals(Arrays.asList("b"), texts(third.queryAll("Note.byTitle", title("merge"))));
        }
    }

    @Test
    public void deletedRowIsGone(){
        notes.insert(new Note("delete", "a"));
        notes.delete(notes.querySingle("Note.byTitle", title("delete")));
        assertNull(other.querySingle("Note.byTitle", title("delete")));
    }

    @Test
    public void failedWriteIsRolledBack(){
        notes.insert(new Note("failed", "a"));
        Note detached = other.querySingle("Note.byTitle", title("failed"));
        // Every failed write must throw and leave no open transaction behind. Update is given a
        // SELECT query, and delete is given an instance that notes does not manage.
        assertThrows(IllegalArgumentException.class, () -> notes.insert(null));
        assertFalse(notes.em.getTransaction().isActive());
        assertThrows(IllegalStateException.class, () -> notes.update("Note.byTitle", detached));
        assertFalse(notes.em.getTransaction().isActive());
        assertThrows(IllegalArgumentException.class, () -> notes.merge(null));
        assertFalse(notes.em.getTransaction().isActive());
        assertThrows(IllegalArgumentException.class, () -> notes.delete(detached));
        assertFalse(notes.em.getTransaction().isActive());
    }

    @Test
    public void triggersGetEveryEventInOrderUntilRemoved(){
        List<String> log = new ArrayList<>();
        Recorder first = new Recorder("1", log);
        Recorder second = new Recorder("2", log);
        notes.addTrigger(first);
        notes.addTrigger(second);
        Note note = new Note("trigger", "a");
        notes.insert(note);
        notes.update("Note.setText", note);
        notes.delete(note);
        // The log is shared, so it shows the order: for each event, all pre hooks run in
        // registration order before any post hook.
        assertEquals(Arrays.asList("1 prePersist", "2 prePersist", "1 postPersist", "2 postPersist",
                "1 preUpdate", "2 preUpdate", "1 postUpdate", "2 postUpdate",
                "1 preRemove", "2 preRemove", "1 postRemove", "2 postRemove"), log);
        log.clear();
        // Once removed, the first recorder gets no more events and the second keeps working.
        notes.removeTrigger(first);
        notes.insert(new Note("trigger", "b"));
        assertEquals(Arrays.asList("2 prePersist", "2 postPersist"), log);
    }

    @Test
    public void genericControllerReadsTypedAndUpdatesWithParameters(){
        try(GenericController generic = new GenericController("example")){
            generic.insert(new Note("generic", "old"));
            assertEquals("old", generic.querySingle("Note.byTitle", Note.class, title("generic")).getText());
            assertEquals(1, generic.queryAll("Note.byTitle", Note.class, title("generic")).size());
            assertTrue(generic.update("Note.setText", new Note("generic", "new")));
        }
        assertEquals("new", other.querySingle("Note.byTitle", title("generic")).getText());
    }

    @Test
    public void closedControllerRefusesWork(){
        Controller<Note> closed = new Controller<>("example", Note.class);
        // The factory is captured before close. This shows that closing the controller also closes
        // its factory, and that later queries fail.
        EntityManagerFactory factory = closed.em.getEntityManagerFactory();
        closed.close();
        assertFalse(factory.isOpen());
        assertThrows(IllegalStateException.class, () -> closed.querySingle("Note.byTitle", title("closed")));
    }

    /**
     * Logs each event under its name into a log that several recorders may share.
     */
    private static class Recorder implements Trigger<Note>{
        private final String name;
        private final List<String> log;
        /**
         * Holds the object from the most recent event, which the merge test inspects.
         */
        private Note last;

        Recorder(String name, List<String> log){
            this.name = name;
            this.log = log;
        }

        private void record(String event, Note obj){
            log.add(name + " " + event);
            last = obj;
        }

        public void onPrePersist(EntityManager em, Note obj){ record("prePersist", obj); }
        public void onPostPersist(EntityManager em, Note obj){ record("postPersist", obj); }
        public void onPreUpdate(EntityManager em, Note obj){ record("preUpdate", obj); }
        public void onPostUpdate(EntityManager em, Note obj){ record("postUpdate", obj); }
        public void onPreRemove(EntityManager em, Note obj){ record("preRemove", obj); }
        public void onPostRemove(EntityManager em, Note obj){ record("postRemove", obj); }
    }
}
