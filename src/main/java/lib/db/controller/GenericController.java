/*
 * Controller typed to Object, so its queries return untyped results.
 */
package lib.db.controller;

public class GenericController extends Controller<Object> {
    public GenericController(String persistenceUnitName) {
        super(persistenceUnitName, Object.class);
    }
}
