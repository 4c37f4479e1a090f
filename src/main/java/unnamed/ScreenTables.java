package unnamed;

public final class ScreenTables {

    public static final CellBuffer menuTable;
    public static final CellBuffer formTable;
    public static final CellBuffer listTable;
    public static final CellBuffer alertTable;
    public static final CellBuffer helpTable;

    static {
        menuTable = new CellBuffer();
        menuTable.setCell(537, 2, null);
        menuTable.setCell(537, 3, null);
        menuTable.setCell(537, 4, null);
        menuTable.setCell(537, 5, null);
        menuTable.setCell(537, 6, null);
        menuTable.setCell(531, 7, null);
        formTable = new CellBuffer();
        formTable.setCell(539, 1, menuTable);
        formTable.setCell(531, 2, null);
        formTable.setCell(537, 20, null);
        formTable.setCell(537, 21, null);
        formTable.setCell(537, 22, null);
        formTable.setCell(537, 23, null);
        listTable = new CellBuffer();
        listTable.setCell(539, 1, menuTable);
        listTable.setCell(1050, 2, (new CellBuffer("ENTRY")).setCell(531, 3, null).
                setCell(537, 4, null).setCell(537, 5, null));
        alertTable = new CellBuffer();
        alertTable.setCell(533, 1, null);
        alertTable.setCell(533, 2, null);
        alertTable.setCell(531, 3, null);
        alertTable.setCell(531, 4, null);
        alertTable.setCell(531, 5, null);
        helpTable = new CellBuffer();
        helpTable.setCell(539, 18, alertTable);
    }

}
