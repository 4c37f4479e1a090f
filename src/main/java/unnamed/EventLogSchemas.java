/*
 * Builds fixed message schemas once at class load, each from setCell entries whose last argument
 * is a nested schema or null. menuTable is nested in both formTable and listTable, listTable also
 * holds an inline "ENTRY" schema, and logSchema nests eventSchema.
 */
package unnamed;

public final class EventLogSchemas {

    public static final MessageSchema menuTable;
    public static final MessageSchema formTable;
    public static final MessageSchema listTable;
    public static final MessageSchema eventSchema;
    public static final MessageSchema logSchema;

    static {
        // Order matters: menuTable and eventSchema are filled before the schemas that nest them,
        // because each field's current value is passed at the moment of the call.
        menuTable = new MessageSchema();
        menuTable.setCell(537, 2, null);
        menuTable.setCell(537, 3, null);
        menuTable.setCell(537, 4, null);
        menuTable.setCell(537, 5, null);
        menuTable.setCell(537, 6, null);
        menuTable.setCell(531, 7, null);
        formTable = new MessageSchema();
        formTable.setCell(539, 1, menuTable);
        formTable.setCell(531, 2, null);
        formTable.setCell(537, 20, null);
        formTable.setCell(537, 21, null);
        formTable.setCell(537, 22, null);
        formTable.setCell(537, 23, null);
        listTable = new MessageSchema();
        listTable.setCell(539, 1, menuTable);
        // setCell returns its own schema, so the ENTRY schema is built inline through chained
        // calls.
        listTable.setCell(1050, 2, (new MessageSchema("ENTRY")).setCell(531, 3, null).
                setCell(537, 4, null).setCell(537, 5, null));
        eventSchema = new MessageSchema();
        eventSchema.setCell(533, 1, null);
        eventSchema.setCell(533, 2, null);
        eventSchema.setCell(531, 3, null);
        eventSchema.setCell(531, 4, null);
        eventSchema.setCell(531, 5, null);
        logSchema = new MessageSchema();
        logSchema.setCell(539, 18, eventSchema);
    }

}
