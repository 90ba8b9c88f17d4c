/*
 * Full-screen canvas showing a splash image and a status line with a progress bar, and serving as
 * the key-lock screen. show() locks and displays it; holding # for more than a second unlocks and
 * switches to the contact list. Painting redraws the whole screen only when the clip reaches above
 * the bottom strip, so setProgress can repaint just the strip.
 */
package unnamed;

import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.garranor.Garranor;

public class SplashCanvas extends Canvas {
	private static Image splashImage;
	
	private static Font smallFont, titleFont;
	
	private static int fontHeight;
	
	static {
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
		fontHeight = smallFont.getHeight();
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}
	
	private String statusText;
	
	private int progress;

	private boolean locked, showUnlockHint;

	private Date lastKeyPress;

	public SplashCanvas(String s) {
		super();
		statusText = new String(s);
		progress = 0;
	}

	public SplashCanvas() {
		this("");
	}

	public synchronized void setStatusText(String s) {
		statusText = new String(s);
		progress = 0;
	}

	public synchronized void setProgress(int v) {
		progress = v;
		/* Redraw the bottom part */
		repaint(0, getHeight() - fontHeight - 2, getWidth(), fontHeight + 2);
	}

	public synchronized void show() {
		setStatusText(Resources.getString("org.garranor.res.Text", "keylock_enabled"));
		setProgress(0);
		locked = true;
		Garranor.display.setCurrent(this);
	}

	public synchronized void showUnlockHint() {
		if (locked) {
			showUnlockHint = true;
			repaint();
		}
	}

	/**
	 * keyRepeated compares against this time, so unlocking needs the key held, not tapped.
	 */
	protected void keyPressed(int keyCode) {
		/* Remember when # was pressed */
		if (keyCode == '#') {
			lastKeyPress = new Date();
		}
	}

	protected void keyRepeated(int keyCode) {
		if (keyCode == '#'
				&& lastKeyPress.getTime() + 1000 < System.currentTimeMillis()) {
			locked = false;
			showUnlockHint = false;
			Garranor.instance.getContactListScreen().showContactList();
		}
	}

	protected void paint(Graphics g) {
		// Skips background, image and hint when only the bottom strip is being redrawn.
		if (g.getClipY() < getHeight() - fontHeight - 2) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (splashImage != null) {
				g.drawImage(splashImage, getWidth() / 2, getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.setColor(0, 0, 0);
				g.setFont(titleFont);
				g.drawString("mob icq", getWidth() / 2, getHeight() / 2,
						Graphics.HCENTER | Graphics.BASELINE);
			}
			if (locked && showUnlockHint) {
				g.drawImage(ContactListScreen.plainMessageImage, 1, 1,
						Graphics.LEFT | Graphics.TOP);
			}
		}
		if (statusText != null && statusText.length() > 0) {
			g.setColor(255, 255, 255);
			g.fillRect(0, getHeight() - fontHeight - 2, getWidth(),
					fontHeight + 2);
			g.setColor(0, 0, 0);
			g.setFont(smallFont);
			g.drawString(statusText, getWidth() / 2, getHeight(), Graphics.HCENTER
					| Graphics.BOTTOM);
			// After the black text, the clip narrows to progress percent of the width and the bar
			// and white text are drawn inside it, so the text inverts where the bar covers it; a
			// 176-pixel width at 50 gives 88 pixels.
			g.setClip(0, getHeight() - fontHeight - 2, getWidth()
					* progress / 100, fontHeight + 2);
			g.setColor(0, 0, 191);
			g.fillRect(0, getHeight() - fontHeight - 2, getWidth()
					* progress / 100, fontHeight + 2);
			g.setColor(255, 255, 255);
			g.drawString(statusText, getWidth() / 2, getHeight(), Graphics.HCENTER
					| Graphics.BOTTOM);
		}
	}
	
	static {
		// If loading fails the image stays null and paint draws a title string instead.
		try {
			splashImage = Image.createImage("/splash.png");
		} catch (IOException e) {
		}
	}
}
