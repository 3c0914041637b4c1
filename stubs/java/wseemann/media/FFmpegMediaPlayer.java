/*
 * Plain stand-in for FFmpegMediaPlayer, a native player that is not rebuilt here.
 */
package wseemann.media;

public class FFmpegMediaPlayer {
}
