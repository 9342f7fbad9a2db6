package lib.db.controller;

/**
 * Typed as Object, so update() binds nothing: Object declares no fields.
 */
public class GenericController extends Controller<Object> {
    public GenericController(String persistanceUnitName) {
        super(persistanceUnitName, Object.class);
    }
}
