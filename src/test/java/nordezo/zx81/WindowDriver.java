package nordezo.zx81;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nordezo.gui.ConversionFrame;

/**
 * Drives the converter's window as a user does: menus, buttons, file choosers
 * and message boxes, each on the event thread.
 */
public class WindowDriver
{
   private ConversionFrame mFrame;

   /**
    * Starts the program as its users do, with its preferences file in the given directory.
    */
   public WindowDriver(File directory) throws Exception
   {
      // Set before main runs, so anything the program resolves against user.dir while starting up
      // sees the given directory.
      System.setProperty("user.dir", directory.getPath());
      TapeConverter.main(new String[0]);
      // Frame.getFrames also lists hidden frames, so only a visible ConversionFrame counts; the
      // last one found wins, and mFrame stays null if none is visible.
      Frame [] frames = Frame.getFrames();
      for (int i = 0; i < frames.length; i++)
         if (frames[i] instanceof ConversionFrame && frames[i].isVisible())
            mFrame = (ConversionFrame)frames[i];
   }

   public ConversionFrame frame()
   {
      return mFrame;
   }

   /** The converter the frame was started with. */
   public TapeConverter converter() throws Exception
   {
      // Reads the field by its name, so renaming it in ConversionFrame makes this throw
      // NoSuchFieldException.
      Field field = ConversionFrame.class.getDeclaredField("mConverter");
      field.setAccessible(true);
      return (TapeConverter)field.get(mFrame);
   }

   /** The menu item with the given action command. */
   public JMenuItem menuItem(String command)
   {
      JMenuBar bar = mFrame.getJMenuBar();
      for (int m = 0; m < bar.getMenuCount(); m++)
         for (int i = 0; i < bar.getMenu(m).getItemCount(); i++)
         {
            JMenuItem item = bar.getMenu(m).getItem(i);
            // getItem gives null for separators and other entries that are not menu items.
            if (item != null && command.equals(item.getActionCommand()))
               return item;
         }
      throw new IllegalArgumentException("No menu item " + command);
   }

   /** Clicks a menu item, and waits until the events it caused are handled. */
   public void menu(String command) throws Exception
   {
      click(menuItem(command));
   }

   /** Clicks a button, and waits until the events it caused are handled (or a modal dialog opens). */
   public void click(final AbstractButton button) throws Exception
   {
      // Uses invokeLater rather than invokeAndWait, so a modal dialog opened by the click does not
      // block this thread.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            button.doClick(0);
         }
      });
      idle();
   }

   /** Waits until the event thread has handled what is queued, or is waiting in a modal dialog. */
   public void idle() throws Exception
   {
      // The marker runs only after every event queued before it. A modal dialog's own event loop
      // still runs it, so a dialog opened on the way does not stall this wait.
      final boolean [] done = new boolean[1];
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            done[0] = true;
         }
      });
      // After 20 seconds this returns anyway and does not fail.
      long end = System.currentTimeMillis() + 20000;
      while (!done[0] && System.currentTimeMillis() < end)
         Thread.sleep(20);
      // Events posted by the handled ones queue after the marker; this pause gives them a short
      // time to run.
      Thread.sleep(50);
   }

   /** Runs code on the event thread and waits until it is done or waits in a modal dialog. */
   public void later(Runnable code) throws Exception
   {
      SwingUtilities.invokeLater(code);
      idle();
   }

   /** Runs code on the event thread and waits for it. */
   public void onEventThread(Runnable code) throws Exception
   {
      // Blocks until code returns, so code that opens a modal dialog holds the caller until the
      // dialog closes; use later for that.
      SwingUtilities.invokeAndWait(code);
   }

   /** Adds every component of the given class under a container to a list, in order. */
   public static List findAll(Container container, Class type, List found)
   {
      Component [] children = container.getComponents();
      for (int i = 0; i < children.length; i++)
      {
         if (type.isInstance(children[i]))
            found.add(children[i]);
         // Swing components are containers, so the search goes through every component depth
         // first, parent before children.
         if (children[i] instanceof Container)
            findAll((Container)children[i], type, found);
      }
      return found;
   }

   /** The first component of the given class and name (or any name if null) under a container. */
   public static Component find(Container container, Class type, String name)
   {
      return find(container, type, name, 0);
   }

   /** The component of the given class and name (or any name if null) under a container, counting from 0. */
   public static Component find(Container container, Class type, String name, int number)
   {
      List all = findAll(container, type, new ArrayList());
      for (int i = 0; i < all.size(); i++)
         if ((name == null || name.equals(((Component)all.get(i)).getName())) && number-- == 0)
            return (Component)all.get(i);
      return null;
   }

   /** Waits for a visible dialog holding a component of the given class. */
   public JDialog dialogWith(Class type) throws Exception
   {
      long end = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < end)
      {
         Window [] windows = Window.getWindows();
         for (int i = 0; i < windows.length; i++)
            if (windows[i] instanceof JDialog && windows[i].isVisible() && find((JDialog)windows[i], type, null) != null)
               return (JDialog)windows[i];
         Thread.sleep(20);
      }
      throw new IllegalStateException("No dialog with a " + type.getName());
   }

   /** Chooses a file in the file chooser that is open, and waits for what follows. */
   public void choose(final File file) throws Exception
   {
      // Approving closes the chooser the way its Open button would, and the program's dialog call
      // then returns.
      final JFileChooser chooser = (JFileChooser)find(dialogWith(JFileChooser.class), JFileChooser.class, null);
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
         }
      });
      idle();
   }

   /**
    * Answers the message box that is open with one of its buttons.
    *
    * @return Its message.
    */
   public String answer(String buttonText) throws Exception
   {
      JDialog dialog = dialogWith(JOptionPane.class);
      JOptionPane pane = (JOptionPane)find(dialog, JOptionPane.class, null);
      // Read before the click, since the click closes the dialog.
      String message = String.valueOf(pane.getMessage());
      AbstractButton button = null;
      // Tries up to 100 times, 20 ms apart, which is about 2 seconds in all.
      for (int i = 0; button == null && i < 100; i++)
      {
         button = (AbstractButton)findText(pane, buttonText);
         if (button == null)
            Thread.sleep(20);
      }
      click(button);
      return message;
   }

   private static Component findText(Container container, String text)
   {
      List buttons = findAll(container, AbstractButton.class, new ArrayList());
      for (int i = 0; i < buttons.size(); i++)
         if (text.equals(((AbstractButton)buttons.get(i)).getText()))
            return (Component)buttons.get(i);
      return null;
   }
}
