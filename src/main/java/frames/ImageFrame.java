package frames;

/** A captured frame. */
public interface ImageFrame {}
