/*
 * Shows a dialog 192 wide and 180 high holding a title, a two-line message label and wrapped text
 * inside a scroll area. configure stores the pane type and picks the title text from it. It then
 * builds the soft-key commands from three lookups keyed on that same type. Finally it stacks the
 * message label and the scroll area again under the new title height. onKey gives key 7 a shortcut
 * on panes whose action fell back to the default.
 */
package unnamed;

public final class PaneScreen extends ListDialog
{
	/**
	 * Created and added to the dialog in initializers, which run before the constructor body. Its
	 * height is therefore known when the constructor places the message label beneath it.
	 */
	public CenteredText titleLabel = new CenteredText(0, 12, 192, FontFactory.getLabelFont(), "");
	public CenteredText messageLabel;
	public WrappedText inputField;
	public ScrollWidget bodyScroll;
	/**
	 * Only configure sets it, and every label and command lookup below reads it.
	 */
	private int paneType;
	
	{
		this.addChild(this.titleLabel);
	}
	
	private String getDismissLabel()
	{
		// Only the listed types get a dismiss label; every other type gets an empty string.
		switch (this.paneType)
		{
			case 32:
			case 33:
			case 27:
			case 26:
			case 21:
			case 16:
			case 1:
			{
				return Strings.PANE_1_SUBTITLE;
			}
			
			case 19:
			{
				return Strings.PANE_9_CAPTION;
			}
			
			default:
			{
				return "";
			}
		}
	}
	
	private String getActionLabel()
	{
		// Types with no case here, such as 5 or 11, get DEFAULT_CAPTION. Type 9 gets a caption
		// here but no dismiss label.
		switch (this.paneType)
		{
			case 1:
			case 16:
			{
				return Strings.PANE_1_TITLE;
			}
			
			case 21:
			{
				return Strings.PANE_21_CAPTION;
			}
			
			case 9:
			{
				return Strings.PANE_9_CAPTION;
			}
			
			case 32:
			case 33:
			{
				return Strings.PANE_32_CAPTION;
			}
			
			case 26:
			{
				return Strings.PANE_26_TITLE;
			}
			
			case 19:
			{
				return Strings.PANE_19_CAPTION;
			}
			
			case 27:
			{
				return Strings.PANE_27_CAPTION;
			}	
			
			default:
			{
				return Strings.DEFAULT_CAPTION;
			}

		}
	}

	/**
	 * Types without a case fall back to command 29, the same id onKey checks for the default
	 * dialog.
	 */
	private int getActionCommandId()
	{
		switch (this.paneType)
		{
			case 1:
			{
				return 24;
			}
			
			case 11:
			{
				return 52;
			}
			
			case 12:
			{		
				return 56;
			}
			
			case 13:
			{
				return 54;
			}

			case 14:
			{
				return 3;
			}

			case 16:
			{
				return 25;
			}

			case 19:
			{
				return 83;
			}
			
			case 21:
			{
				return 88;
			}
			
			case 35:
			{
				return 109;
			}
			
			case 26:
			{
				return 60;
			}
			
			case 27:
			{
				return 104;
			}

			case 32:
			{
				return 50;
			}
			
			case 33:
			{
				return 101;
			}
			
			default:
			{
				return 29;
			}

		}
	}

	public final void configure(int paneType, String title, String message)
	{
		this.paneType = paneType;
		// The second argument fills the message label and the third fills the scrolling text.
		this.messageLabel.layoutLines(title);
		this.inputField.setLabel(message);

		switch (paneType)
		{
			case 1:
			case 2:
			case 16:
			{
				this.titleLabel.layoutLines(Strings.PANE_1_TITLE);					
				break;
			}

			case 3:
			{
				this.titleLabel.layoutLines(Strings.PANE_3_TITLE);					
				break;
			}

			case 4:
			{
				this.titleLabel.layoutLines(Strings.PANE_4_TITLE);					
				break;
			}

			case 5:
			{
				this.titleLabel.layoutLines(Strings.PANE_5_TITLE);					
				break;
			}

			case 7:
			{
				this.titleLabel.layoutLines(Strings.PANE_7_TITLE);					
				break;
			}

			case 8:
			{
				this.titleLabel.layoutLines(Strings.PANE_8_TITLE);					
				break;
			}

			case 9:
			{
				this.titleLabel.layoutLines(Strings.PANE_9_TITLE);					
				break;
			}

			case 11:
			case 12:
			case 13:
			{
				this.titleLabel.layoutLines(Strings.PANE_11_TITLE);					
				break;
			}

			case 14:
			{
				this.titleLabel.layoutLines(Strings.PANE_14_TITLE);					
				break;
			}

			case 15:
			{
				this.titleLabel.layoutLines(Strings.PANE_15_TITLE);					
				break;
			}

			case 17:
			{
				this.titleLabel.layoutLines(Strings.PANE_17_TITLE);					
				break;
			}

			case 18:
			{
				this.titleLabel.layoutLines(Strings.PANE_18_TITLE);					
				break;
			}

			case 19:
			{
				this.titleLabel.layoutLines(Strings.PANE_19_TITLE);					
				break;
			}

			case 20:
			{
				this.titleLabel.layoutLines(Strings.PANE_20_TITLE);					
				break;
			}

			case 21:
			case 38:
			{
				this.titleLabel.layoutLines(Strings.PANE_21_TITLE);					
				break;
			}

			case 22:
			{
				this.titleLabel.layoutLines(Strings.PANE_22_TITLE);					
				break;
			}

			case 23:
			{
				this.titleLabel.layoutLines(Strings.PANE_23_TITLE);					
				break;
			}

			case 24:
			{
				this.titleLabel.layoutLines(Strings.PANE_24_TITLE);					
				break;
			}

			case 25:
			{
				this.titleLabel.layoutLines(Strings.PANE_25_TITLE);					
				break;
			}

			case 26:
			{
				this.titleLabel.layoutLines(Strings.PANE_26_TITLE);					
				break;
			}

			case 27:
			{
				this.titleLabel.layoutLines(Strings.PANE_27_TITLE);					
				break;
			}

			case 28:
			{
				this.titleLabel.layoutLines(Strings.PANE_28_TITLE);					
				break;
			}

			case 29:
			{
				this.titleLabel.layoutLines(Strings.PANE_29_TITLE);					
				break;
			}

			case 30:
			{
				this.titleLabel.layoutLines(Strings.PANE_30_TITLE);					
				break;
			}

			case 31:
			{
				this.titleLabel.layoutLines(Strings.PANE_31_TITLE);					
				break;
			}

			case 32:
			case 33:
			case 35:
			{
				this.titleLabel.layoutLines(Strings.PANE_32_TITLE);					
				break;
			}

			case 34:
			{
				this.titleLabel.layoutLines(Strings.PANE_34_TITLE);					
				break;
			}

			case 36:
			{
				this.titleLabel.layoutLines(Strings.PANE_36_TITLE);					
				break;
			}

			case 37:
			{
				this.titleLabel.layoutLines(Strings.PANE_37_TITLE);					
				break;
			}

			default:
			{
				// An unknown type is only logged. The title label keeps its previous text, and the
				// soft keys are still built from the fallback values.
				Diagnostics.log(new StringBuffer().append("unrecognised pane type ").append(paneType).toString());
				break;
			}
		
		}

		// Built after paneType is set, because the dismiss and action key helpers
		// all read it.
		label = new SoftKeyCommands(getDismissLabel(), getDismissCommandId(), null, -1, getActionLabel(), getActionCommandId());
		
		// The offsets are recomputed from the heights the new text produced. Example: a title
		// height of 20 and a message height of 30 put the message at y 30 and the scroll area at y
		// 40, with a height of 180 - 40 - 10 = 130 on a dialog 180 high.
		this.messageLabel.setOffsetY(this.titleLabel.height + 10);

		this.bodyScroll.setOffsetY(this.messageLabel.height + 10);

		this.bodyScroll.setHeight(this.height
				- this.bodyScroll.offsetY - 10);
		// Runs after the height change, so the scroll state matches the resized view.
		this.bodyScroll.syncScrollFromView();
	}

	public PaneScreen()
	{
		super(0, 0, 192, 180);
		
		// Placed 10 pixels below the title as it stands at construction; configure repeats this
		// placement once the title has new text.
		this.messageLabel = new CenteredText(8, this.titleLabel.height + 10, 176, 2, 
				FontFactory.getMessageFont(), "");
		this.addChild(this.messageLabel);
		this.bodyScroll = new ScrollWidget(10, this.messageLabel.height + 10, 176, 160, true);
		this.addChild(this.bodyScroll);
		// Added to the scroll area rather than to the dialog, and 168 wide inside the 176-wide
		// scroll area.
		this.inputField = new WrappedText(0, 0, 168, FontFactory.getTextFont(), "", false);
		this.bodyScroll.addContent(this.inputField);
	}

	public final int onKey(final KeyEvent event)
	{
		// Only a pane with both the fallback action id 29 and DEFAULT_CAPTION takes this path.
		// Example: type 5 returns 29 here. Type 9 (caption PANE_9_CAPTION, id 29) and type 11
		// (DEFAULT_CAPTION, id 52) go on to ListDialog.
		if (event.keyId == 7 && this.label.secondaryId == 29 && Strings.DEFAULT_CAPTION.equals(this.label.secondaryLabel))
		{
			return this.label.secondaryId;
		}
		
		return super.onKey(event);
	}

	private int getDismissCommandId()
	{
		// A type gets 29 exactly when getDismissLabel gives it a non-empty label. Every other type
		// gets -1, paired with the empty string in SoftKeyCommands.
		int iconId = 29;

		switch (this.paneType)
		{
			case 21:
			case 27:
			case 32:
			case 33:
			case 16:
			case 26:
			case 1:
			{
				iconId = 29;
				break;
			}

			case 19:
			{
				iconId = 29;
				break;
			}

			default:
			{
				iconId = -1;
				break;
			}

		}

		return iconId;
	}

}
