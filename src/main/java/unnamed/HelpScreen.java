/*
 * Builds the help menu: a list of titled entries whose text is shown on topicPage when one is
 * selected. Three Hashtables map the same Integer id, the index an item had when it was added to
 * menuList, to its title, content and lookup key, so the selected list index reads all three.
 * populate fills the list in a fixed order, and setContentByKey attaches text to an entry found by
 * key. showSelected copies the selected entry's title, text and soft-key commands to topicPage.
 * release sets the tables to null, so populate must run before any later lookup.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class HelpScreen extends FramedPanel {
    /**
     * License notice built once when the class loads: a title from Strings, a blank line, then the
     * text, assembled with StringBuffer. populate appends all three notices to the About entry.
     */
    public static final String mitLicense = new StringBuffer().append(Strings.mitLicenseTitle).append("\n\n")
            .append("Copyright (c) 2002,2003, Martin Keller, Sampleton, Germany").append("\n\n")
            .append("Permission is hereby granted, free of charge, to any person obtaining ")
            .append("a copy of this software and associated documentation files ")
            .append("(the \"Software\"), to deal in the Software without restriction, ")
            .append("including without limitation the rights to use, copy, modify, merge, ")
            .append("publish, distribute, sublicense, and/or sell copies of the Software, ")
            .append("and to permit persons to whom the Software is furnished to do so, ")
            .append("subject to the following conditions:").append("\n\n")

            .append("The  above copyright notice and this permission notice shall be ")
            .append("included in all copies or substantial portions of the Software.").append("\n\n")

            .append("THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, ")
            .append("EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF ")
            .append("MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND ")
            .append("NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS ")
            .append("BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ")
            .append("ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN ")
            .append("CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN ")
            .append("THE SOFTWARE.").toString();

    /**
     * Same layout as mitLicense: title, blank line, text.
     */
    public static final String tinyLineLicense = new StringBuffer().append(Strings.tinyLineLicenseTitle).append("\n\n")

            .append("Copyright (C) 2002-2004 Peter Lindqvist. All rights reserved.").append("\n\n")

            .append("The use of TinyLine is free of charge for personal and commercial use.")
            .append("\nRedistribution in binary form is permitted provided that the ")
            .append("following conditions are met:").append("\n\n")

            .append("1. Redistributions must reproduce ")
            .append("the above copyright notice, this list of conditions and the following ")
            .append("disclaimer in the documentation and/or other materials provided with ")
            .append("the distribution.").append("\n\n")

            .append("2. The end-user documentation included with the ")
            .append("redistribution, if any, must include the following acknowledgment: ")
            .append("\"This product includes TinyLine software developed by Peter ")
            .append("Lindqvist (http://www.tinyline.com/).\".").append("\n\n")

            .append("3. Distribute TinyLine complete and unmodified. You may not decompile,")
            .append(" or reverse engineer TinyLine. You may not distribute additional ")
            .append("software intended to replace any component(s) of TinyLine. You may ")
            .append("not remove or alter any proprietary legends or notices contained in ")
            .append("TinyLine.").append("\n\n")

            .append("THIS SOFTWARE IS PROVIDED 'AS IS' AND ANY EXPRESS OR IMPLIED ")
            .append("WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF ")
            .append("MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE, OR ")
            .append("NON-INFRINGEMENT, ARE DISCLAIMED. IN NO EVENT SHALL THE AUTHOR BE ")
            .append("LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR ")
            .append("CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF ")
            .append("SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR ")
            .append("BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, ")
            .append("WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE ")
            .append("OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, ")
            .append("EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.").toString();

    /**
     * Same layout as mitLicense: title, blank line, text.
     */
    public static final String bouncyCastleLicense = new StringBuffer().append(Strings.bouncyCastleLicenseTitle).append("\n\n")

            .append("Copyright (c) 2000-2006 The Legion Of The Bouncy Castle ")
            .append("(http://www.bouncycastle.org)").append("\n\n")

            .append("Permission is hereby granted, free of charge, to any person obtaining")
            .append(" a copy of this software and associated documentation files ")
            .append("(the \"Software\"), to deal in the Software without restriction, ")
            .append("including without limitation the rights to use, copy, modify, merge, ")
            .append("publish, distribute, sublicense, and/or sell copies of the Software, ")
            .append("and to permit persons to whom the Software is furnished to do so, ")
            .append("subject to the following conditions:").append("\n\n")

            .append("The above copyright notice and this permission notice shall be ")
            .append("included in all copies or substantial portions of the Software. +")
            .append("\n\n")

            .append("THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, ")
            .append("EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF ")
            .append("MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT.")
            .append(" IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY")
            .append(" CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION OF CONTRACT, ")
            .append("TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION WITH THE ")
            .append("SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.").toString();

    /**
     * Each table is keyed by Integer menu index. Only entries made through registerItem appear, so
     * the last row populate adds has no entry in any table.
     */
    private Hashtable titles;
    private Hashtable contents;
    private Hashtable keys;
    private ItemStrip menuList;
    /**
     * Must be set before showSelected runs, which writes the title, text and commands into it.
     */
    public HelpTopicPage topicPage;

    /**
     * The selected list index is also the table key; showSelected treats -1 as no selection.
     */
    public final int getSelectedId() {
        return menuList.getSelectedIndex();
    }

    private void resetTables() {
        titles = new Hashtable();
        contents = new Hashtable();
        keys = new Hashtable();
    }


    /**
     * Places the list 4 pixels below the title bar and ends it 4 pixels above the content bottom:
     * with a title bottom of 30 and a content height of 296 it gets y 34 and height 258, ending at
     * 292.
     */
    public final void layout() {
        menuList.setBounds(titleBar.offsetX, titleBar.getBottom() + 4, width, screen.getContentHeight() - titleBar.getBottom() - 8);
    }

    /**
     * Empties the tables and the list; the tables become null, so getKey, getTitle, hasContent and
     * showSelected throw NullPointerException until populate runs again.
     */
    public final void release() {
        titles.clear();
        titles = null;

        contents.clear();
        contents = null;

        keys.clear();
        keys = null;
        menuList.clear();
    }

    /**
     * The tables exist before the list is filled, so lookups return null rather than failing
     * before populate.
     */
    public HelpScreen(RootScreen screen, SoftKeyCommands info) {
        super(screen, info, Strings.helpTitle);
        resetTables();
        menuList = new ItemStrip(true, true);
        addChild(menuList);
        layout();
    }


    /**
     * Sizes each row to the list's item width before adding it with commandId attached.
     */
    private void addMenuItem(String name, int commandId) {
        ListItem item = new ListItem(name);
        item.setWidth(menuList.getItemWidth());
        menuList.addItem(item, commandId);
    }

    /**
     * Registers a titled entry and stores its text under the same id.
     */
    private void addTextEntry(String title, String content, String key) {
        Integer id = registerItem(title, key);
        contents.put(id, content);
    }

    /**
     * True only for entries given text; Terms has none until setContentByKey supplies it.
     */
    public final boolean hasContent(int i) {
        return contents.containsKey(new Integer(i));
    }


    /**
     * The id is the item count taken before the row is added, so it equals the new row's index.
     * Every row added here carries command 74.
     */
    private Integer registerItem(String title, String key) {
        Integer res = new Integer(menuList.getItemCount());
        titles.put(res, title);
        keys.put(res, key);
        addMenuItem(title, 74);
        return res;
    }

    /**
     * Returns the first id whose key equals key, but Hashtable enumeration order is unspecified,
     * so with a shared key such as Help any of those entries may be picked. With no match the text
     * goes under -1, the id showSelected reads when nothing is selected. A null key throws
     * NullPointerException.
     */
    public final void setContentByKey(String key, String content) {
        Hashtable c = contents;
        Integer idx = new Integer(-1);

        for (Enumeration e = keys.keys(); e.hasMoreElements();) {
            Integer id = (Integer) e.nextElement();
            if (key.equals(keys.get(id))) {
                idx = id;
                break;
            }
        }

        c.put(idx, content);
    }


    /**
     * Clears the tables but not menuList, so ids match rows only if the list starts empty.
     * Example: upgrade type 1 and two help parts give id 0 for the upgrade note, 1 and 2 for help,
     * 3 for About and 4 for Terms; row 5, the extra item with command 103, has no id.
     */
    public final void populate(Vector helpEntries) {
        resetTables();

        // Types other than 1 or 2 add no upgrade entry, so the first help part takes id 0.
        switch (UpgradeChecker.getUpgradeType()) {
            case 1:
                addTextEntry(Strings.upgradeType1Title, Strings.upgradeType1Text, "");
                break;

            case 2:
                addTextEntry(Strings.upgradeType2Title, Strings.upgradeType2Text, "");
                break;

            default:
        }

        for (int i = 0; i < helpEntries.size(); i++) {
            ContentPart entry = (ContentPart) helpEntries.elementAt(i);
            addTextEntry(entry.title, entry.text, "Help");
        }

        // The About text is the formatted about info followed by the notice and the three
        // licenses, separated by blank lines.
        String location = TextUtil.format(Strings.aboutFormat, Config.getAboutInfo());
        StringBuffer sb = new StringBuffer();
        sb.append(location).append("\n\n\n").append(Strings.aboutNotice).append("\n\n").append(mitLicense).append("\n\n\n").append(tinyLineLicense)
                .append("\n\n\n").append(bouncyCastleLicense).append("\n");

        String content = sb.toString();
        addTextEntry(Strings.aboutTitle, content, "About");
        // Terms gets a title and key but no text; setContentByKey with "Terms" fills it in.
        registerItem(Strings.termsTitle, "Terms");

        // Added straight to the list, so this row has no title, text or key.
        addMenuItem(Strings.extraItemLabel, 103);
    }

    /**
     * An upgrade entry at id 0 also offers the upgrade command 83 next to back (72), while other
     * entries get back only. With no selection (id -1), the title falls back to Terms and the
     * commands stay as they were. The text is then whatever setContentByKey stored under -1, or
     * null.
     */
    public final void showSelected() {
        int id = getSelectedId();
        String title = getTitle(id);
        if (id != -1) {
            if (id == 0 && UpgradeChecker.getUpgradeType() != 0) {
                topicPage.setInfo(new SoftKeyCommands(Strings.backLabel, 72, null, -1, Strings.upgradeCommandLabel, 83));
            } else {
                topicPage.setInfo(new SoftKeyCommands(Strings.backLabel, 72, null, -1, null, -1));
            }
        } else {
            title = Strings.termsTitle;
        }

        topicPage.setTitle(title);
        topicPage.setText((String) contents.get(new Integer(id)));
    }

    /**
     * Null for ids with no registered entry, including the extra row and -1.
     */
    public final String getKey(int i) {
        return (String) keys.get(new Integer(i));
    }

    public final String getTitle(int i) {
        return (String) titles.get(new Integer(i));
    }
}
