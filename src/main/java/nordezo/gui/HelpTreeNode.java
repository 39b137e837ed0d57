/*
 * Holds a help page's display name and id for the help tree; toString supplies the name the tree
 * shows.
 */
package nordezo.gui;

class HelpTreeNode {
  private String mName;
  private String mHelpId;

  HelpTreeNode(String name, String id) {
    mName = name;
    mHelpId = id;
  }

  public String toString() {
    return mName;
  }

  public String getHelpId() {
    return mHelpId;
  }
}
