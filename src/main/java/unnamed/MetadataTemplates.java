package unnamed;

/**
 * Fixed cell layouts shared by all users; tagSetB nests tagSetA as its first cell, so changes to
 * tagSetA also show up in tagSetB.
 */
public final class MetadataTemplates {
	
	public static final CellBuffer tagSetA;
	public static final CellBuffer tagSetB;
	public static final CellBuffer tagSetC;
	
	static {
		tagSetA = new CellBuffer();
		tagSetA.setCell(281, 2, null)
			.setCell(537, 3, null)
			.setCell(537, 4, null)
			.setCell(537, 5, null)
			.setCell(537, 6, null)
			.setCell(537, 7, null)
			.setCell(537, 8, null);
		tagSetB = new CellBuffer();
		tagSetB.setCell(283, 1, tagSetA)
			.setCell(281, 2, null)
			.setCell(537, 3, "en")
			.setCell(532, 4, null);
		tagSetC = new CellBuffer();
		tagSetC.setCell(277, 1, null)
			.setCell(537, 2, null)
			.setCell(537, 3, null)
			.setCell(537, 4, null)
			.setCell(533, 5, new Long(0));
	}
	
}
