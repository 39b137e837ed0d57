/*
 * Displays HTML help pages from classpath resources in a modeless dialog, with a tree navigator
 * and back/forward history. A properties resource maps help ids to page paths and describes the
 * tree through root_id, root_name and numbered <id>_child<n>_id and _name keys. loadHelpData must
 * run first because it creates the map, the history lists and the tree. Tree selections, link
 * clicks and history buttons all lead into showHelpPage, which keeps visited URLs, a parallel list
 * of scroll offsets and a position counter.
 */
package nordezo.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import nordezo.zx81.TapeConverter;

public class HelpDialog extends JDialog implements ActionListener, HyperlinkListener, TreeSelectionListener {
  private JButton mCloseButton;
  private JButton mHistoryBackButton;
  private JButton mHistoryForwardButton;
  private JEditorPane mHelpPane;
  private JTree mHelpNavigator;
  private JScrollPane mScrollPane;
  private Map mHelpIdMap;
  private List mPageHistory;
  /**
   * Scroll offset per history entry. A page's offset is recorded only when that page is left, so
   * this list can be one shorter than mPageHistory.
   */
  private List mScrollHistory;
  /**
   * Number of history entries up to and including the current page. The current page sits at index
   * mHistoryPosition - 1, and 0 means nothing has been shown yet.
   */
  private int mHistoryPosition = 0;

  private TapeConverter mConverter;
  /**
   * Ensures the dialog is placed only on its first display.
   */
  private boolean mPositioned = false;

  public HelpDialog(TapeConverter converter) {
    super(converter.getConversionFrame(), ConversionFrame.DIALOG_HELP_TITLE, false);

    setDefaultCloseOperation(HIDE_ON_CLOSE);

    setName("HelpDialog");

    mConverter = converter;

    // Must come before the pane is filled and the navigator is added, since the id map and the
    // tree are both created here.
    loadHelpData();

    ConversionFrame conversionFrame = mConverter.getConversionFrame();

    JPanel topPanel = new JPanel();
    topPanel.add(mHistoryBackButton = conversionFrame.createButton(this, "back", 'B', true));
    mHistoryBackButton.setEnabled(false);
    topPanel.add(mHistoryForwardButton = conversionFrame.createButton(this, "forward", 'F', true));
    mHistoryForwardButton.setEnabled(false);
    getContentPane().add(topPanel, BorderLayout.NORTH);

    mHelpPane = new JEditorPane();
    mHelpPane.setContentType("text/html");
    mHelpPane.setEditable(false);
    mHelpPane.addHyperlinkListener(this);
    showHelp(((String) mHelpIdMap.get("root_id")).trim());

    conversionFrame.addToolTipText(this, mHelpPane, "help");

    mScrollPane = new JScrollPane();
    getContentPane().add(mScrollPane, BorderLayout.CENTER);

    mScrollPane.getViewport().setView(mHelpPane);

    getContentPane().add(mHelpNavigator, BorderLayout.WEST);

    conversionFrame.addToolTipText(this, mHelpNavigator, "navigator");

    JPanel bottomPanel = new JPanel();
    getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    bottomPanel.add(mCloseButton = conversionFrame.createButton(this, "close", 'C', true));

    setSize(600, 400);
  }

  public void setVisible(boolean visible) {
    if (visible && !mPositioned) {
      ConversionFrame frame = mConverter.getConversionFrame();
      frame.locateWindow(this);
      mPositioned = true;
    }
    super.setVisible(visible);
  }

  public void showHelp(String helpId) {
    String helpURL = (String) mHelpIdMap.get(helpId.trim());

    if (helpURL == null) {
      mConverter.getConversionFrame().unexpectedError("Invalid help id: " + helpId);
      return;
    }

    showHelpPage(helpURL, true);
  }

  public void showHelpPage(String helpURL, boolean addToHistory) {
    if (helpURL == null)
      return;

    // Splits at the first '#': /help/a.html#s yields resource /help/a.html and anchor #s. The
    // anchor is appended back onto the resolved URL's external form.
    int hashPos = helpURL.indexOf('#');
    String anchor = null;

    if (hashPos != -1) {
      anchor = helpURL.substring(hashPos);
      helpURL = helpURL.substring(0, hashPos);
    }

    URL url = getClass().getResource(helpURL);

    if (url == null) {
      mConverter.getConversionFrame().unexpectedError("Failed to get URL resource for " + helpURL);
      return;
    }

    if (anchor != null) {
      try {
        url = new URL(url.toExternalForm() + anchor);
      } catch (MalformedURLException exc) {
        mConverter.getConversionFrame().unexpectedError("Failed to create url from " + url.toExternalForm() + " and " + anchor, exc);
        return;
      }
    }

    showHelpPage(url, addToHistory);
  }


  public void showHelpPage(URL helpURL, boolean addToHistory) {
    // Adding to history first discards forward entries. Example: with [A, B, C] at position 2 (on
    // B), following a link removes C, records B's scroll at index 1, then appends D, giving [A, B,
    // D] at position 3.
    if (addToHistory) {
      // If we're not at the end of the history, remove the history past the current point
      while (mHistoryPosition < mPageHistory.size()) {
        mPageHistory.remove(mHistoryPosition);
        mScrollHistory.remove(mHistoryPosition);
      }

      if (mHistoryPosition > 0)
        storeScrollPosition(mHistoryPosition - 1);
    }

    try {
      // A load failure is reported, but the URL is still appended to history below.
      mHelpPane.setPage(helpURL);
    } catch (Exception exc) {
      mConverter.getConversionFrame().unexpectedError("Loading page " + helpURL, exc);
    }

    if (addToHistory) {
      mPageHistory.add(helpURL);
      mHistoryPosition++;

      // Back needs an earlier page, so it is enabled only from the second entry on. Forward
      // entries were just cleared.
      mHistoryBackButton.setEnabled(mHistoryPosition > 1);
      mHistoryForwardButton.setEnabled(false);
    }
  }

  private void loadHelpData() {
    mHelpIdMap = new Properties();
    mPageHistory = new ArrayList();
    mScrollHistory = new ArrayList();

    try {
      InputStream helpStream = getClass().getResourceAsStream("/help/help.data");
      if (helpStream == null)
        throw new IOException("Failed to locate resource /help/help.data");
      try {
        ((Properties) mHelpIdMap).load(helpStream);
      } finally {
        helpStream.close();
      }
    } catch (IOException exc) {
      // A loading error is reported, and construction continues with whatever the map holds.
      mConverter.getConversionFrame().unexpectedError("Loading help data", exc);
    }

    String rootId = ((String) mHelpIdMap.get("root_id")).trim();
    String rootName = ((String) mHelpIdMap.get("root_name")).trim();

    DefaultMutableTreeNode root = new DefaultMutableTreeNode(new HelpTreeNode(rootName, rootId));

    addTreeEntries(rootId, root);

    mHelpNavigator = new JTree(root);
    mHelpNavigator.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    mHelpNavigator.addTreeSelectionListener(this);
  }

  /**
   * Attaches numbered children under parent and recurses into each one. Enumeration stops at the
   * first missing _child<n>_id, so with child0, child1 and child3 defined only the first two
   * appear.
   */
  private void addTreeEntries(String helpId, DefaultMutableTreeNode parent) {
    // The literal id root is exempt from this warning. Any other id without a page path is
    // reported but still placed in the tree.
    if (!helpId.equals("root") && mHelpIdMap.get(helpId.trim()) == null)
      System.err.println("Error: help Id " + helpId + " does not have a mapping");

    int pos = 0;

    String childId = (String) mHelpIdMap.get(helpId + "_child" + pos + "_id");

    while (childId != null) {
      childId = childId.trim();
      String childName = ((String) mHelpIdMap.get(helpId + "_child" + pos + "_name")).trim();

      DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(new HelpTreeNode(childName, childId));
      parent.add(childNode);
      addTreeEntries(childId, childNode);
      pos++;
      childId = (String) mHelpIdMap.get(helpId + "_child" + pos + "_id");
    }
  }

  /**
   * Saves the scroll offset of the page being left, which after the decrement sits at index
   * mHistoryPosition. It then reloads the previous URL without touching history and restores that
   * page's saved offset.
   */
  private void moveBack() {
    if (mHistoryPosition > 1) {
      mHistoryPosition--;
      storeScrollPosition(mHistoryPosition);
      URL url = (URL) mPageHistory.get(mHistoryPosition - 1);
      showHelpPage(url, false);
      restoreScrollPosition(mHistoryPosition - 1);
      mHistoryForwardButton.setEnabled(true);
      mHistoryBackButton.setEnabled(mHistoryPosition > 1);
    }
  }

  private void moveForward() {
    if (mHistoryPosition < mPageHistory.size()) {
      // The target page's offset exists because it was saved when that page was left going back.
      storeScrollPosition(mHistoryPosition - 1);
      mHistoryPosition++;
      URL url = (URL) mPageHistory.get(mHistoryPosition - 1);
      showHelpPage(url, false);
      restoreScrollPosition(mHistoryPosition - 1);
      mHistoryForwardButton.setEnabled(mHistoryPosition < mPageHistory.size());
      mHistoryBackButton.setEnabled(true);
    }
  }

  private void storeScrollPosition(int index) {
    // An index equal to the list size appends, which happens the first time the newest page is
    // left. Otherwise an earlier entry is overwritten.
    if (index >= mScrollHistory.size())
      mScrollHistory.add(new Integer(mScrollPane.getVerticalScrollBar().getValue()));
    else
      mScrollHistory.set(index, new Integer(mScrollPane.getVerticalScrollBar().getValue()));
  }

  private void restoreScrollPosition(int index) {
    Integer viewPosition = (Integer) mScrollHistory.get(index);
    mScrollPane.getVerticalScrollBar().setValue(viewPosition.intValue());
  }

  public void valueChanged(TreeSelectionEvent evt) {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) mHelpNavigator.getLastSelectedPathComponent();

    if (node != null && node.getUserObject() instanceof HelpTreeNode)
      showHelp(((HelpTreeNode) node.getUserObject()).getHelpId());
  }

  public synchronized void actionPerformed(ActionEvent evt) {
    Object source = evt.getSource();

    if (source instanceof JButton) {
      if (source == mCloseButton)
        setVisible(false);
      else if (source == mHistoryBackButton)
        moveBack();
      else if (source == mHistoryForwardButton)
        moveForward();
    }
  }

  public void hyperlinkUpdate(HyperlinkEvent evt) {
    // Only clicks are followed; hover events are ignored. Link URLs go into history directly, with
    // no id lookup.
    if (evt.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
      showHelpPage(evt.getURL(), true);
  }
}
