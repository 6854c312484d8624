/*
 * Converts a title and two images, thumbnail then preview, to and from bytes. The format is the
 * header, then the title, then for each image its width, height and pixel byte count. These are
 * decimal text, each followed by '|', and are followed by the raw pixels as 4-byte big-endian
 * ints. deserialize counts '|' separators to identify fields and jumps over each pixel block, so
 * separator bytes inside pixels are not read as fields. index is neither written nor read here.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class PackedMessage {
    public String title;
    public int index;
    public Image thumbnail;
    public Image preview;

    private static byte[] separator = "|".getBytes();
    /**
     * deserialize skips header.length bytes without comparing them to this value.
     */
    public static byte[] header = "|I|".getBytes();

    /**
     * Requires non-null title, thumbnail and preview. Example: title "A" with a 2x1 thumbnail
     * starts "|I|A|2|1|8|" followed by 8 pixel bytes. Text is encoded with the platform default
     * charset.
     */
    public static byte[] serialize(PackedMessage message) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(header);
        stream.write(message.title.getBytes());
        stream.write(separator);
        final Image thumbnail = message.thumbnail;
        stream.write(Integer.toString(thumbnail.getWidth()).getBytes());
        stream.write(separator);
        stream.write(Integer.toString(thumbnail.getHeight()).getBytes());
        stream.write(separator);
        byte[] data = encodeImage(thumbnail);
        stream.write(Integer.toString(data.length).getBytes());
        stream.write(separator);
        stream.write(data);
        final Image preview = message.preview;
        stream.write(Integer.toString(preview.getWidth()).getBytes());
        stream.write(separator);
        stream.write(Integer.toString(preview.getHeight()).getBytes());
        stream.write(separator);
        data = encodeImage(preview);
        stream.write(Integer.toString(data.length).getBytes());
        stream.write(separator);
        stream.write(data);
        stream.flush();
        return stream.toByteArray();
    }
    public static PackedMessage deserialize(byte[] params) throws Exception {

        PackedMessage msg = new PackedMessage();

        // Field number: 1 title, 2 and 3 thumbnail width and height, 4 thumbnail byte count, 5 and
        // 6 preview width and height, 7 preview byte count.
        int counter = 0;
        int offset = header.length;
        int width = 0;
        int height = 0;
        int i = header.length;
        while (i < params.length) {
            if(params[i] == separator[0]) {

                String str = new String(params, offset, i - offset);
                offset = i + 1;
                switch (++counter) {
                    case 1:
                        msg.title = str;
                        break;
                    case 2:
                        width = Integer.parseInt(str);
                        break;
                    case 3:
                        height = Integer.parseInt(str);
                        break;
                    case 4:
                        int size = Integer.parseInt(str);
                        msg.thumbnail = decodeImage(params, i + 1, size, width, height);
                        // Example: separator at i=20 with size 8 puts the pixels at 21..28 and the
                        // next field at 29. i becomes 29, then the loop increment moves to 30.
                        // Byte 29 is the first digit of the preview width.
                        offset = i + size + 1;
                        i = i + size + 1;
                        break;
                    case 5:
                        width = Integer.parseInt(str);
                        break;
                    case 6:
                        height = Integer.parseInt(str);
                        break;
                    case 7:
                        size = Integer.parseInt(str);
                        msg.preview = decodeImage(params, i + 1, size, width, height);
                        // Stops scanning after the preview, and any bytes after it are ignored.
                        i = params.length;
                        break;
                }
            }
            i++;
        }
        // If fewer than seven fields were found, the missing fields stay null.
        return msg;
    }
    private static Image decodeImage(byte[] data, int offset, int size, int width, int height) throws Exception {
        // Rejects a block that does not lie inside the array before anything is allocated.
        if (size < 0 || offset < 0 || offset > data.length || size > data.length - offset) {
            throw new IllegalArgumentException("image size");
        }
        // Width times height must fit in size/4 pixels. The division form avoids int overflow.
        // Example: size 8 holds 2 pixels, so 2x1 passes and 3x1 fails because 3 > 2/1.
        if (width <= 0 || height <= 0 || width > (size / 4) / height) {
            throw new IllegalArgumentException("image dimensions");
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(data, offset, size);
        DataInputStream input = new DataInputStream(stream);
        // Leftover bytes beyond a multiple of 4 are not read. createRGBImage only needs at least
        // width*height entries.
        int[] colors = new int[size / 4];
        for (int i= 0; i < colors.length; i++) {
            colors[i] = input.readInt();
        }
        // With processAlpha false, the alpha bytes are ignored and every pixel is drawn opaque.
        Image img = Image.createRGBImage(colors, width, height, false);
        stream.reset();
        input.close();
        return img;
    }
    private static byte[] encodeImage(Image image) throws Exception {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] colors = new int[width * height];
        // Fills the array row by row, using width as the scan length.
        image.getRGB(colors, 0, width, 0, 0, width, height);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        // Each pixel becomes 4 big-endian bytes, so the returned length is 4*width*height.
        for (int i=0; i < colors.length; i++) {
            output.writeInt(colors[i]);
        }
        output.flush();
        stream.flush();
        return stream.toByteArray();
    }
}
