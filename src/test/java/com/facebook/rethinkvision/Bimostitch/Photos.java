/*
 * Gives tests real, decodable photos of a known size and colour by filling a width-by-height RGB
 * image with one colour and writing it as JPEG to dir/name.
 */
package com.facebook.rethinkvision.Bimostitch;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Writes plain JPEG photos for the tests. */
public class Photos {
    public static File jpeg(File dir, String name, int width, int height, Color color) throws IOException {
        // Creates any missing parent folders; a directory that already exists is fine.
        dir.mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        File file = new File(dir, name);
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
