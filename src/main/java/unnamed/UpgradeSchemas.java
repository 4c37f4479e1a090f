/*
 * Three MessageSchema tables built once at class load with chained setCell calls; tagSetB takes
 * tagSetA as one entry's value and the string "en" as another's, and tagSetC a Long 0.
 */
package unnamed;

public final class UpgradeSchemas {
	
	public static final MessageSchema tagSetA;
	public static final MessageSchema tagSetB;
	public static final MessageSchema tagSetC;
	
	static {
		tagSetA = new MessageSchema();
		tagSetA.setCell(281, 2, null)
			.setCell(537, 3, null)
			.setCell(537, 4, null)
			.setCell(537, 5, null)
			.setCell(537, 6, null)
			.setCell(537, 7, null)
			.setCell(537, 8, null);
		tagSetB = new MessageSchema();
		// tagSetA is assigned above, so it must stay first; built later, it would be null here.
		tagSetB.setCell(283, 1, tagSetA)
			.setCell(281, 2, null)
			.setCell(537, 3, "en")
			.setCell(532, 4, null);
		tagSetC = new MessageSchema();
		tagSetC.setCell(277, 1, null)
			.setCell(537, 2, null)
			.setCell(537, 3, null)
			.setCell(537, 4, null)
			.setCell(533, 5, new Long(0));
	}
	
}
