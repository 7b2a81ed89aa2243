package com.valreVel.media;

/**
 * Identifies a renderer or a sink: an id, a display name, a type and type-specific data.
 */
public class RendererInfo {
  private final String id;
  private final String name;
  private final String type;
  private final Object data;

  public RendererInfo(String id, String name, String type, Object data) {
    this.id = id;
    this.name = name;
    this.type = type;
    this.data = data;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public Object getData() {
    return data;
  }

  public boolean isLocal() {
    return "Local".equals(type);
  }

  public boolean isSameAs(RendererInfo other) {
    return other != null && id.equals(other.id) && type.equals(other.type);
  }

  @Override
  public String toString() {
    return type + ":" + id + " (" + name + ")";
  }
}
