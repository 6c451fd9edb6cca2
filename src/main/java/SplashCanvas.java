/*
 * Shows a splash screen: a white background, the logo near the center, and a status message
 * centered horizontally below it, repainted whenever setMessage changes the text.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas  extends BufferedCanvas{
  /**
   * Read once when the canvas is built, so paint uses this size from then on.
   */
  public int height = getHeight();
  public int width = getWidth();
  private  String message;
  public  int messageWidth;

  public final void setMessage(String message) {
      this.message = message;
      // Cached so paint can center the text without measuring it again; message must not be null.
      messageWidth = Commands.font.stringWidth(message);
      int messageHeight   = Commands.font.getHeight();
      repaint();
  }

  public final void paint(Graphics g) {
      //Borrado del Background
      g.setColor(0xffffff);
      g.fillRect(0, 0, width, height);
      g.setFont(Commands.font);

      Commands.logo.setPosition(width / 2-27, height / 2-27);
      Commands.logo.releaseImage();//Kill the Image
      Commands.logo.draw(g);
      g.setColor(0x568FC9);
      g.drawString(message, (width - messageWidth) / 2, (height / 2 + 27), Graphics.TOP | Graphics.LEFT);


  }

}
