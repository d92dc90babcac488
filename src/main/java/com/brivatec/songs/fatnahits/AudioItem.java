package com.brivatec.songs.fatnahits;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. Its uri is a path in the playlist's asset folder, or an address such as
 * an http(s) URL.
 */
public class AudioItem implements Parcelable {

  enum ItemType {
    TRACK,
    LIVE_STREAM;

    boolean isLive() {
      return this == LIVE_STREAM;
    }
  }

  String uri = "";
  String title = "";
  String artist = "";
  String album = "";
  String year = "";
  String description = "";
  ItemType itemType = ItemType.TRACK;

  AudioItem() {
  }

  static final class Builder {
    String file;
    String title;
    String description;
    ItemType type = ItemType.TRACK;

    AudioItem build() {
      AudioItem item = new AudioItem();
      item.uri = file != null ? file : "";
      item.title = title != null ? title : "";
      item.description = description != null ? description : "";
      item.itemType = type != null ? type : ItemType.TRACK;
      return item;
    }
  }

  static AudioItem emptyItem() {
    return new AudioItem();
  }

  static boolean sameItem(AudioItem a, AudioItem b) {
    return a == b || (a != null && a.equals(b));
  }

  /**
   * The same address written one way: trimmed, scheme in lower case, no trailing slash.
   */
  static String normalizeUri(String uri) {
    String result = uri.trim();
    if (result.contains("://")) {
      result = Uri.parse(result).normalizeScheme().toString();
    }
    while (result.endsWith("/")) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }

  /**
   * An address with a scheme, which other apps can open.
   */
  boolean hasUri() {
    return uri != null && uri.contains("://");
  }

  boolean isAsset() {
    // A bare relative name such as "song.mp3" is an asset; the empty string and anything
    // containing a colon, such as a scheme, are not.
    return uri != null && uri.length() > 0 && !uri.contains(":");
  }

  /**
   * Only http(s) tracks can be downloaded into the cache.
   */
  boolean isCacheable() {
    if (uri == null) {
      return false;
    }
    String lower = uri.toLowerCase(java.util.Locale.ROOT);
    return lower.startsWith("http://") || lower.startsWith("https://");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AudioItem)) {
      return false;
    }
    AudioItem other = (AudioItem) o;
    return Objects.equals(uri, other.uri) && Objects.equals(title, other.title) &&
           Objects.equals(artist, other.artist) && Objects.equals(album, other.album) &&
           Objects.equals(year, other.year) && Objects.equals(description, other.description) &&
           itemType == other.itemType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(uri, title, artist, album, year, description, itemType);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(description);
    // The type is written as its enum name and turned back with valueOf in createFromParcel, so
    // the order of these writes must match the reads.
    out.writeString(itemType.name());
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem();
      item.uri = in.readString();
      item.title = in.readString();
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.description = in.readString();
      item.itemType = ItemType.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
