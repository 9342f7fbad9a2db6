package example;

import lib.db.controller.Controller;
import lib.db.controller.Pair;

/**
 * Does the caller's part: opens a controller on the "example" unit and runs each kind of call once.
 */
public class Example{
    public static void main(String[] args){
        try(Controller<Note> notes = new Controller<>("example", Note.class)){
            notes.insert(new Note("shopping", "milk"));
            notes.insert(new Note("todo", "write the report"));
            notes.insert(new Note("idea", "a small library"));
            System.out.println("one: " + notes.querySingle("Note.byTitle", new Pair<>("title", "todo")));
            System.out.println("all: " + notes.queryAll("Note.all"));
            System.out.println("updated: " + notes.update("Note.setText", new Note("shopping", "milk, bread")));
            notes.delete(notes.querySingle("Note.byTitle", new Pair<>("title", "idea")));
        }
    }
}
