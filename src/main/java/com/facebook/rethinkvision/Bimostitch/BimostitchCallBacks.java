package com.facebook.rethinkvision.Bimostitch;

/**
 * What the stitcher reports while it runs. Each answer false asks it to stop.
 */
public interface BimostitchCallBacks {
    boolean on_preview_state_saved(String state_path, int[] start_end_ids);

    boolean on_progress(int index, int jpeg_count, int stage, int mode);

    boolean panoramas_recognized(int panorama_count, int images_count);
}
