/*
 * A JPA entity with a generated id, a title and a text, plus three named queries run by name:
 * lookup by title, all notes, and a bulk update that sets the text of every note with a given
 * title.
 */
package example;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * The caller's entity: a note with a title and a text.
 */
@Entity
@NamedQueries({
    // Ordering by id gives the matches a stable order, so a single-result read has a defined first
    // row.
    @NamedQuery(name = "Note.byTitle", query = "SELECT n FROM Note n WHERE n.title = :title ORDER BY n.id"),
    @NamedQuery(name = "Note.all", query = "SELECT n FROM Note n ORDER BY n.id"),
    @NamedQuery(name = "Note.setText", query = "UPDATE Note n SET n.text = :text WHERE n.title = :title")
})
public class Note{
    @Id
    @GeneratedValue
    private Long id;
    private String title;
    private String text;

    // JPA needs a no-argument constructor to build instances when reading rows.
    public Note(){
    }

    public Note(String title, String text){
        this.title = title;
        this.text = text;
    }

    public String getTitle(){
        return title;
    }

    public String getText(){
        return text;
    }

    public void setText(String text){
        this.text = text;
    }

    @Override
    public String toString(){
        // The id stays null until the note is persisted, so a fresh note prints as "null".
        return id + " " + title + ": " + text;
    }
}
