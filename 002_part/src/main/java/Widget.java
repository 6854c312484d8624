/**
 * Base for drawable widgets: public colours, margins, line spacing, a TextFactory for labels, and
 * an optional one-row pixel buffer that subclasses fill and reuse.
 */
public abstract class Widget
{

    public boolean buffered = false;
    public int pixelBuffer[];
    public int bufferWidth = -1;
    public int bufferHeight = -1;
    public int fillColor = 0xfeffffff;
    public int foregroundColor = 0xffffffff;
    public int margin = 2;
    public int marginY = 2;
    public int lineSpacing = 2;
    public int borderColor = 0xffffffff;
    public TextFactory font = null;

    public Widget()
    {
    }
}
