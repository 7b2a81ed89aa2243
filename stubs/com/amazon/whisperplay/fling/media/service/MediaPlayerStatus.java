// Stand-in for com.amazon.whisperplay.fling.media.service.MediaPlayerStatus (Amazon Fling SDK, not
// served): the state a remote player reports to its status listeners.
package com.amazon.whisperplay.fling.media.service;

public class MediaPlayerStatus {

  public enum MediaState {
    NoSource, PreparingMedia, ReadyToPlay, Playing, Paused, Seeking, Finished, Error
  }

  public enum MediaCondition {
    Good
  }

  private final MediaState state;
  private final MediaCondition condition;

  public MediaPlayerStatus(MediaState state, MediaCondition condition) {
    this.state = state;
    this.condition = condition;
  }

  public MediaState getState() {
    return state;
  }

  public MediaCondition getCondition() {
    return condition;
  }
}
