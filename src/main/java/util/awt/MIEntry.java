package util.awt;

import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * One entry of a menu: a menu, an item, or a separator.
 */
public class MIEntry {

    private String mLabel;
    private String mCommand;
    private boolean mEnabled;
    private int mMnemonic;

    /**
     * Creates an entry.
     *
     * @param label The text shown.
     * @param command The action command.
     * @param enabled Whether it is enabled.
     * @param mnemonic The mnemonic key code.
     */
    public MIEntry(String label, String command, boolean enabled, int mnemonic) {
        mLabel = label;
        mCommand = command;
        mEnabled = enabled;
        mMnemonic = mnemonic;
    }

    /**
     * Creates an entry without a mnemonic.
     */
    public MIEntry(String label, String command, boolean enabled) {
        this(label, command, enabled, 0);
    }

    /**
     * Creates a separator.
     */
    public MIEntry() {
        this(null, null, true, 0);
    }

    /**
     * Adds the menus to a menu bar: each row's first entry is the menu, the rest are its items.
     *
     * @param entries The rows of entries.
     * @param menuBar The menu bar.
     * @param listener The listener told of the items' actions.
     */
    public static void constructMenus(MIEntry[][] entries, JMenuBar menuBar, ActionListener listener) {
        for (int i = 0; i < entries.length; i++) {
            JMenu menu = (JMenu) entries[i][0].setUp(new JMenu(entries[i][0].mLabel));
            for (int j = 1; j < entries[i].length; j++) {
                if (entries[i][j].mLabel == null)
                    menu.addSeparator();
                else {
                    JMenuItem item = entries[i][j].setUp(new JMenuItem(entries[i][j].mLabel));
                    item.addActionListener(listener);
                    menu.add(item);
                }
            }
            menuBar.add(menu);
        }
    }

    private JMenuItem setUp(JMenuItem item) {
        item.setActionCommand(mCommand);
        item.setEnabled(mEnabled);
        if (mMnemonic != 0)
            item.setMnemonic(mMnemonic);
        return item;
    }
}
