// Stand-in for the native panorama engine that this class wraps on a phone, which can't be had
// here. Plain rule: consecutive photos of the same pixel size form one panorama, and a panorama is
// its photos side by side, scaled so that its longer side is at most pano_maximum_dimension_.
package com.facebook.rethinkvision.Bimostitch;

import app.panorama.TempImageStore;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class BimostitchJNIWrapper {
    /**
     * Returns the panoramas' JPEG paths, or null when a photo can't be read or a callback answers
     * false. A preview run (save_preview_states) with preview_id -1 saves each panorama's state
     * (its photo indices) and reports it; with a preview_id it stitches only the panorama of
     * preview_state_path, over that preview's image. The final run writes new files.
     */
    public static String[] stitch(String[] paths, BimostitchSettings settings, BimostitchCallBacks callbacks) {
        try {
            BufferedImage[] images = new BufferedImage[paths.length];
            List<int[]> panoramas = new ArrayList<>();
            List<Integer> current = new ArrayList<>();
            for (int i = 0; i < paths.length; i++) {
                images[i] = ImageIO.read(new File(paths[i]));
                if (images[i] == null)
                    return null;
                if (i > 0 && (images[i].getWidth() != images[i - 1].getWidth()
                        || images[i].getHeight() != images[i - 1].getHeight())) {
                    panoramas.add(current.stream().mapToInt(Integer::intValue).toArray());
                    current.clear();
                }
                current.add(i);
            }
            if (!current.isEmpty())
                panoramas.add(current.stream().mapToInt(Integer::intValue).toArray());
            if (!callbacks.panoramas_recognized(panoramas.size(), paths.length))
                return null;

            int[] only = null;
            if (settings.preview_id >= 0)
                only = Arrays.stream(Files.readString(new File(settings.preview_state_path).toPath())
                        .trim().split(" ")).mapToInt(Integer::parseInt).toArray();
            File previews = TempImageStore.getTempDir("previews");
            File finals = TempImageStore.getTempDir("panoramas");
            TempImageStore.makeDirs(previews);
            TempImageStore.makeDirs(finals);
            String run = Long.toString(System.currentTimeMillis());
            List<String> results = new ArrayList<>();
            for (int p = 0; p < panoramas.size(); p++) {
                int[] indices = panoramas.get(p);
                if (only != null && !Arrays.equals(only, indices))
                    continue;
                if (!callbacks.on_progress(0, p, 0, 0))
                    return null;
                int width = images[indices[0]].getWidth(), height = images[indices[0]].getHeight();
                double scale = Math.min(1.0, (double) settings.pano_maximum_dimension_
                        / Math.max(width * indices.length, height));
                int scaledWidth = Math.max(1, (int) (width * scale));
                int scaledHeight = Math.max(1, (int) (height * scale));
                BufferedImage panorama = new BufferedImage(scaledWidth * indices.length, scaledHeight,
                        BufferedImage.TYPE_INT_RGB);
                Graphics2D g = panorama.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                for (int k = 0; k < indices.length; k++) {
                    if (!callbacks.on_progress(indices[k], p, 6, 1) || !callbacks.on_progress(indices[k], p, 0, 2))
                        return null;
                    g.drawImage(images[indices[k]], k * scaledWidth, 0, scaledWidth, scaledHeight, null);
                }
                g.dispose();
                if (!callbacks.on_progress(0, p, 1, 0) || !callbacks.on_progress(0, p, 3, 0))
                    return null;

                File output;
                if (!settings.save_preview_states) {
                    output = new File(finals, "panorama_" + run + "_" + (p + 1) + ".jpg");
                } else if (only != null) {
                    String state = settings.preview_state_path;
                    output = new File(state.substring(0, state.lastIndexOf('.')) + ".jpg");
                } else {
                    output = new File(previews, "preview_" + run + "_" + p + ".jpg");
                    File state = new File(previews, "preview_" + run + "_" + p + ".state");
                    StringBuilder text = new StringBuilder();
                    for (int index : indices)
                        text.append(index).append(' ');
                    Files.writeString(state.toPath(), text.toString());
                    if (!callbacks.on_preview_state_saved(state.getPath(), indices))
                        return null;
                }
                ImageIO.write(panorama, "jpg", output);
                results.add(output.getPath());
            }
            return results.toArray(new String[0]);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
