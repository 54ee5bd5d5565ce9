/**
 * A screen that hands on to another one, named by themeName.
 */
public class BaseScreen2 extends BaseScreen {
	String themeName;
}
