/*
 * Checks ImageUtils on pictures it draws itself: white with one red pixel at the top-left, turned
 * into PNG bytes, so where that pixel lands shows how rotation moved the image. The tests cover
 * rotation by any angle, what makes ImageData valid, and thumbnails.
 */
package dvns.scan.morena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ImageUtilsTest
{
    /** White, with a red pixel in the top-left corner. */
    private static BufferedImage marked(int width, int height)
    {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        img.setRGB(0, 0, Color.RED.getRGB());
        return img;
    }

    private static byte[] png(BufferedImage img)
    {
        return ImageUtils.obtainImageData(img).getData();
    }

    @Test
    public void rotationTurnsClockwiseOnACanvasThatFits()
    {
        byte[] data = png(marked(100, 50));
        // Clockwise by 90: the 100x50 picture becomes 50x100 and the top-left corner moves to the
        // top-right, x 49, y 0.
        BufferedImage quarter = ImageUtils.obtainBufferedImage(data, 90);
        assertEquals(50, quarter.getWidth());
        assertEquals(100, quarter.getHeight());
        assertEquals(Color.RED.getRGB(), quarter.getRGB(49, 0));

        // -90 puts the corner at the bottom-left, (0, 99), and 450 acts like 90.
        BufferedImage back = ImageUtils.obtainBufferedImage(data, -90);
        assertEquals(Color.RED.getRGB(), back.getRGB(0, 99));
        assertEquals(Color.RED.getRGB(), ImageUtils.obtainBufferedImage(data, 450).getRGB(49, 0));

        // At 45 degrees the canvas grows to hold the turned rectangle: 100·cos45 + 50·sin45 ≈
        // 106.07, which comes out as 107 both ways.
        BufferedImage eighth = ImageUtils.obtainBufferedImage(data, 45);
        assertEquals(107, eighth.getWidth());
        assertEquals(107, eighth.getHeight());

        BufferedImage whole = ImageUtils.obtainBufferedImage(data, 360);
        assertEquals(100, whole.getWidth());
        assertEquals(Color.RED.getRGB(), whole.getRGB(0, 0));
        // Bytes that do not decode as an image give null, not an exception.
        assertNull(ImageUtils.obtainBufferedImage(new byte[] {1, 2, 3}, 90));
    }

    @Test
    public void imageDataIsValidOnlyWithSizeFormatAndBytes()
    {
        Map<String,Object> extra = new HashMap<String,Object>();
        extra.put("page", 1);
        ImageData data = ImageUtils.obtainImageData("png", marked(20, 10), extra);
        // Changing the map afterwards leaves the data's page at 1, so the map is copied when the
        // data is made.
        extra.put("page", 2);
        assertTrue(data.hasValidImageData());
        assertEquals(1, data.extraData().get("page"));
        assertEquals(20, data.getImage().getWidth());
        assertEquals(Color.RED.getRGB(), data.getImage().getRGB(0, 0));

        // A null image still reports png but is invalid with no image; a format with no writer
        // reports an empty format and is invalid.
        ImageData none = ImageUtils.obtainImageData(null);
        assertEquals("png", none.getFormat());
        assertFalse(none.hasValidImageData());
        assertNull(none.getImage());
        ImageData noWriter = ImageUtils.obtainImageData("no-such-format", marked(2, 2));
        assertEquals("", noWriter.getFormat());
        assertFalse(noWriter.hasValidImageData());
    }

    @Test
    public void thumbnailIsEightyFiveByOneHundredTenAndKeepsTheDetails()
    {
        Map<String,Object> extra = new HashMap<String,Object>();
        extra.put("page", 3);
        ImageData page = ImageUtils.obtainImageData("png", marked(850, 1100), extra);
        page.setInfo("info");
        page.setSource("scanner");
        Date then = new Date(0);
        page.setSourceDate(then);

        // 850x1100 shrinks to a tenth, 85x110; info, source, both dates and the extra data carry
        // over.
        ImageData thumb = page.createThumb();
        assertTrue(thumb.hasValidImageData());
        assertEquals(85, thumb.getWidth());
        assertEquals(110, thumb.getHeight());
        assertEquals(85, thumb.getImage().getWidth());
        assertEquals("info", thumb.getInfo());
        assertEquals("scanner", thumb.getSource());
        assertEquals(then, thumb.getSourceDate());
        assertEquals(page.getCreateDate(), thumb.getCreateDate());
        assertEquals(extra, thumb.extraData());

        // Undecodable bytes give an invalid thumbnail that still keeps the extra data.
        ImageData broken = new ImageData(5, 5, "png", new byte[] {1, 2}, extra);
        ImageData brokenThumb = ImageUtils.getThumbnail(broken);
        assertFalse(brokenThumb.hasValidImageData());
        assertEquals(extra, brokenThumb.extraData());
        assertSame(null, ImageUtils.getThumbnail(null));
    }
}
