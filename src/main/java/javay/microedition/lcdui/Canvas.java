package javay.microedition.lcdui;

/** The lcdui Canvas that hands key presses and releases to the subclass's KeyPressed/KeyReleased. */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {

	protected void keyPressed(int keyCode) {
		KeyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KeyReleased(keyCode);
	}

	public abstract void KeyPressed(int keyCode);

	public abstract void KeyReleased(int keyCode);
}
