package unnamed;

public final class MenuBuilder {
	
	private static final String leftLabel = "\u0001s " + Strings.LEFT_LABEL;
	private static final String rightLabel = "\u0001s " + Strings.RIGHT_LABEL;
	private static CommandBox menu;
	
	private static void syncItem(CommandBox menu, int commandId, String label, int index, boolean itemExists) {
		int item = menu.indexOfItem(label);
		boolean itemShown;
		if (item > -1) {
			itemShown = true;
		} else {
			itemShown = false;
		}
		if ((itemShown == false) && (itemExists != false)) {
			menu.insertItem(label, commandId, index);
		} else if ((itemShown != false) && (itemExists == false)) {
			menu.removeItem(label);
		}
	}
	
	public static CommandBox buildMenu(RootScreen pane, FramedPanel page) {
		if (page.isSelectable() == false) {
			return null;
		}
		if (menu == null) {
			menu = new CommandBox(pane, null, null, FontFactory.getNormalFont());
			menu.backgroundColor = 2236962;
			menu.textColor = 6710886;
			menu.setSelectedBackground(4473924);
			menu.setFont(FontFactory.selectedFont());
			StringBuffer label = new StringBuffer();
			label.append("\u00011 ");
			label.append(Strings.ITEM_1);
			menu.addItem(label.toString(), 81);
			StringBuffer key3Label = new StringBuffer();
			key3Label.append("\u00013 ");
			key3Label.append(Strings.ITEM_3);
			menu.addItem(key3Label.toString(), 41);
			StringBuffer key4Label = new StringBuffer();
			key4Label.append("\u00014 ");
			key4Label.append(Strings.ITEM_4);
			menu.addItem(key4Label.toString(), 40);
			StringBuffer key5Label = new StringBuffer();
			key5Label.append("\u00015 ");
			key5Label.append(Strings.ITEM_5);
			menu.addItem(key5Label.toString(), 8);
			if (Config.supportsHd() != false) {
				StringBuffer key8Label = new StringBuffer();
				key8Label.append("\u00018 ");
				key8Label.append(Strings.ITEM_8);
				menu.addItem(key8Label.toString(), 28);
			}
			StringBuffer plainLabel = new StringBuffer();
			plainLabel.append("\u0001s ");
			plainLabel.append(Strings.ITEM_9);
			menu.addItem(plainLabel.toString(), 15);
			if (Config.supportsExtras() != false) {
				StringBuffer extrasLabel = new StringBuffer();
				extrasLabel.append("\u0001s ");
				extrasLabel.append(Strings.ITEM_10);
				menu.addItem(extrasLabel.toString(), 1);
			}
		}
		// check if the menu size needs to be dynamically adjusted
		syncItem(menu, 92, rightLabel, 2, page.isScrollable());
		int menuSize = menu.getItemCount();
		int lastNonPanelItemIndex = (Config.supportsExtras() != false) ? menuSize - 2 : menuSize - 1;
		syncItem(menu, 14, leftLabel, lastNonPanelItemIndex, pane.content.hasAccount());
		return menu;
	}
	
}
