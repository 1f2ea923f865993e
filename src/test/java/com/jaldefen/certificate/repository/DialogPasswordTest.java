/*
 * Drives the real Swing password dialog. The test thread blocks in the dialog call while a helper
 * future waits for the window and acts on it. whenShown polls the open windows for a showing one
 * of the wanted type and runs an action on it on the event thread. find walks the component tree
 * and press clicks buttons by their label. The tests check that OK returns the typed text, that
 * Annulla returns null, and the message passwordError shows.
 */
package com.jaldefen.certificate.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Drives the real dialog; the test run gives it a display (xvfb-run). */
class DialogPasswordTest {

  /**
   * Searches depth-first; a matching container is both added and searched further.
   */
  static <T extends Component> List<T> find(Container container, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component component : container.getComponents()) {
      if (type.isInstance(component))
        found.add(type.cast(component));
      if (component instanceof Container)
        found.addAll(find((Container) component, type));
    }
    return found;
  }

  /** Waits on another thread for a showing window of that type, then acts on it in the event thread. */
  static CompletableFuture<Void> whenShown(Class<? extends Window> type, Consumer<Window> action) {
    // getPassword does not return until the dialog closes, so the window must be driven from
    // another thread.
    return CompletableFuture.runAsync(() -> {
      try {
        // Polls 200 times at 50 ms each, about ten seconds, before it gives up.
        for (int i = 0; i < 200; i++) {
          for (Window window : Window.getWindows())
            if (type.isInstance(window) && window.isShowing()) {
              // invokeAndWait keeps every access to Swing components on the event thread and lets
              // the future complete only after the action has run.
              SwingUtilities.invokeAndWait(() -> action.accept(window));
              return;
            }
          Thread.sleep(50);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      // Reached only when no matching window appeared; the future then fails, and driver.get()
      // passes that failure on to the test.
      throw new IllegalStateException("no window shown");
    });
  }

  /**
   * Clicks every button whose label equals the given text.
   */
  static void press(Window window, String button) {
    for (JButton b : find(window, JButton.class))
      if (b.getText().equals(button))
        b.doClick();
  }

  @Test
  void okReturnsTheTextAndAnnullaReturnsNull() throws Exception {
    DialogPassword dialog = new DialogPassword(null, "PIN", "Inserire il PIN");
    assertTrue(dialog.init());
    CompletableFuture<Void> driver = whenShown(DialogPassword.class, window -> {
      find(window, JPasswordField.class).get(0).setText("1234");
      press(window, "OK");
    });
    assertEquals("1234", dialog.getPassword());
    // Rethrows any failure raised in the driving action, such as no window appearing.
    driver.get();
    assertEquals(DialogPassword.OK, dialog.getScelta());
    dialog.destroy();

    DialogPassword second = new DialogPassword(null, "PIN", "Inserire il PIN");
    second.init();
    driver = whenShown(DialogPassword.class, window -> press(window, "Annulla"));
    assertNull(second.getPassword());
    driver.get();
    assertEquals(DialogPassword.ANNULLA, second.getScelta());
  }

  @Test
  void passwordErrorShowsItsMessage() throws Exception {
    DialogPassword dialog = new DialogPassword(null, "PIN", "Inserire il PIN");
    String[] message = new String[1];
    // The message box is an option-pane dialog, so the test waits for any JDialog; setting the
    // pane's value closes it and lets passwordError return.
    CompletableFuture<Void> driver = whenShown(javax.swing.JDialog.class, window -> {
      JOptionPane pane = find(window, JOptionPane.class).get(0);
      message[0] = (String) pane.getMessage();
      pane.setValue(JOptionPane.OK_OPTION);
    });
    dialog.passwordError();
    driver.get();
    assertEquals("Password errata", message[0]);
  }
}
