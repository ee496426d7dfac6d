/*
 * A full-screen canvas that passes painting and key input to the game object and draws the two
 * soft-key labels itself. paint lets the game draw first, then overlays the soft keys. Key codes
 * -6 and -7 fire the stored left and right commands, while other keys go to the game's press,
 * repeat and release handlers. setActive works with hideNotify and showNotify so that switching
 * the display to this canvas neither pauses nor resumes the game. Each paint, key and visibility
 * callback catches every Throwable and drops it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoftKeyCanvas extends FullCanvas {
   /**
    * Must be assigned before the canvas is shown: while it is null, every callback throws, the
    * throw is swallowed, and nothing is painted or handled.
    */
   public GameMIDlet game = null;
   private boolean ignoreNextShow = false;
   private boolean suppressPause = false;
   private Command leftCommand = null;
   private Command rightCommand = null;
   private Image leftIcon = null;
   private Image rightIcon = null;
   private Font labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

   public final void paint(Graphics graphics) {
      try {
         this.game.paintGame(graphics);
         this.drawSoftKeys(graphics);
      } catch (Throwable e) {
         ;
      }

   }

   protected final void keyPressed(int keyCode) {
      try {
         // A soft-key press with no command in its slot is dropped; -11 and -12 are ignored
         // entirely, and every other code reaches handleKeyPress.
         if(keyCode == -6) {
            if(this.leftCommand != null) {
               this.game.handleCommand(this.leftCommand);
            }
         } else if(keyCode == -7) {
            if(this.rightCommand != null) {
               this.game.handleCommand(this.rightCommand);
            }
         } else if(keyCode != -11 && keyCode != -12) {
            this.game.handleKeyPress(keyCode);
         }
      } catch (Throwable e) {
         ;
      }

   }

   protected final void keyRepeated(int keyCode) {
      try {
         // Soft-key codes are filtered out here and in keyReleased, so a held soft key fires its
         // command only once, on press.
         if(keyCode != -6 && keyCode != -7) {
            this.game.handleKeyRepeat(keyCode);
         }
      } catch (Throwable e) {
         ;
      }

   }

   protected final void keyReleased(int keyCode) {
      try {
         if(keyCode != -6 && keyCode != -7) {
            this.game.handleKeyRelease(keyCode);
         }
      } catch (Throwable e) {
         ;
      }

   }

   protected final void hideNotify() {
      try {
         // suppressPause is set by setActive(false), so hiding the canvas after that call does not
         // pause the game.
         if(!this.suppressPause) {
            this.game.pauseApp();
         }
      } catch (Throwable e) {
         ;
      }

   }

   protected final void showNotify() {
      try {
         if(this.ignoreNextShow) {
            this.ignoreNextShow = false;
         } else {
            this.game.resumeGame();
         }
      } catch (Throwable e) {
         ;
      }

   }

   public final void setActive(boolean active) {
      if(active) {
         this.suppressPause = false;
         // The flag is raised only around setCurrent so that a showNotify delivered during that
         // call skips resumeGame. It is cleared afterwards so that later shows still resume.
         // Clearing suppressPause lets later hides pause again.
         this.ignoreNextShow = true;
         Display.getDisplay(this.game).setCurrent(this);
         this.ignoreNextShow = false;
      } else {
         // Only sets the flag; the caller is left to switch the display away.
         this.suppressPause = true;
      }

   }

   public final void setSoftKey(Command cmd, Image icon) {
      // Commands are routed to a slot by type, and a new command replaces whatever was in that
      // slot. For example, an EXIT command replaces a BACK command on the right.
      switch(cmd.getCommandType()) {
      case Command.SCREEN:
      case Command.OK:
      case Command.HELP:
      case Command.ITEM:
         this.leftCommand = cmd;
         this.leftIcon = icon;
         break;
      case Command.BACK:
      case Command.CANCEL:
      case Command.STOP:
      case Command.EXIT:
         this.rightCommand = cmd;
         this.rightIcon = icon;
      }

   }

   public final void clearSoftKey(Command cmd) {
      // Empties the whole slot for cmd's type, even if a different command of that side is stored.
      switch(cmd.getCommandType()) {
      case Command.SCREEN:
      case Command.OK:
      case Command.HELP:
      case Command.ITEM:
         this.leftCommand = null;
         this.leftIcon = null;
         break;
      case Command.BACK:
      case Command.CANCEL:
      case Command.STOP:
      case Command.EXIT:
         this.rightCommand = null;
         this.rightIcon = null;
      }

   }

   private void drawSoftKeys(Graphics g) {
      int y = GameMIDlet.screenHeight - 2;
      // Limits drawing to a strip at the bottom of the screen that is the font height plus 6
      // pixels tall. For example, a 12-pixel font gives an 18-pixel strip. The clip is not
      // restored afterwards.
      g.setClip(0, GameMIDlet.screenHeight - (this.labelFont.getHeight() + 2 + 4), GameMIDlet.screenWidth, this.labelFont.getHeight() + 2 + 4);
      g.setFont(this.labelFont);
      if(this.leftCommand != null) {
         if(this.leftIcon != null) {
            g.drawImage(this.leftIcon, 2, y, Graphics.BOTTOM | Graphics.LEFT);
         } else {
            int x = 0;
            int ty = y - 1;
            // The label is drawn in black at one pixel left, up, right and down of the centre,
            // then in white at the centre, which gives a one-pixel outline.
            g.setColor(0);
            g.drawString(this.leftCommand.getLabel(), x + 2, ty, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(this.leftCommand.getLabel(), x + 3, ty - 1, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(this.leftCommand.getLabel(), x + 4, ty, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(this.leftCommand.getLabel(), x + 3, ty + 1, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawString(this.leftCommand.getLabel(), x + 3, ty, Graphics.BOTTOM | Graphics.LEFT);
         }
      }

      if(this.rightCommand != null) {
         if(this.rightIcon != null) {
            g.drawImage(this.rightIcon, GameMIDlet.screenWidth - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
         } else {
            // Mirrors the left label, anchored at the right edge 3 pixels in.
            int x = GameMIDlet.screenWidth - 3;
            int ty = y - 1;
            g.setColor(0);
            g.drawString(this.rightCommand.getLabel(), x - 1, ty, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString(this.rightCommand.getLabel(), x, ty - 1, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString(this.rightCommand.getLabel(), x + 1, ty, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString(this.rightCommand.getLabel(), x, ty + 1, Graphics.RIGHT | Graphics.BOTTOM);
            g.setColor(0xFFFFFF);
            g.drawString(this.rightCommand.getLabel(), x, ty, Graphics.RIGHT | Graphics.BOTTOM);
         }
      }

   }
}
