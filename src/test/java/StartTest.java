/*
 * Starts the program and checks the main menu it lands on: the six items, its title, the Exit soft
 * key, and that the arrow keys move the focus.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The program starts through its splash to the main menu, and the menu answers keys. */
public class StartTest {
	@Test
	public void splashLeadsToTheMainMenuWithItsItems() throws Exception {
		Phone.start();
		MainMenu2 menu = (MainMenu2) Phone.current();
		assertArrayEquals(new String[] {"Play", "Options", "Help", "More games", "About", "Exit"}, menu.items);
		assertEquals(kor.getText(29), menu.title);
		assertEquals("Exit", menu.getRightSoftKey());
		assertTrue(menu.hasSoftKeys());

		// Focus starts on Play: two DOWNs reach Help, one UP returns to Options, and FIRE opens
		// it.
		Phone.key(Phone.DOWN, Phone.DOWN);
		assertEquals(2, menu.menu.focus);
		Phone.key(Phone.UP);
		assertEquals(1, menu.menu.focus);
		Phone.key(Phone.FIRE);
		Phone.waitFor("menuOption");
	}
}
