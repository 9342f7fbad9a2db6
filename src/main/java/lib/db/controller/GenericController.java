package lib.db.controller;

public class GenericController extends Controller<Object> {
    public GenericController(String persistanceUnitName) {
        super(persistanceUnitName, Object.class);
    }
}
