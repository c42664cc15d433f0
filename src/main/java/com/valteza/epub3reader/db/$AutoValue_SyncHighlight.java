/*
 * Small immutable value holding an id, a non-null book_id string and a user_id long. equals and
 * hashCode both use all three fields, in the same order.
 */
package com.valteza.epub3reader.db;

abstract class $AutoValue_SyncHighlight extends SyncHighlight {
  private final long id;

  private final String book_id;

  private final long user_id;

  /**
   * Rejects a null book_id with NullPointerException before user_id is assigned. The id is
   * assigned first, but it is lost together with the object.
   */
  $AutoValue_SyncHighlight(
      long id,
      String book_id,
      long user_id) {
    this.id = id;
    if (book_id == null) {
      throw new NullPointerException("Null book_id");
    }
    this.book_id = book_id;
    this.user_id = user_id;
  }

  @Override
  public long id() {
    return id;
  }

  @Override
  public String book_id() {
    return book_id;
  }

  @Override
  public long user_id() {
    return user_id;
  }

  @Override
  public String toString() {
    return "SyncHighlight{"
        + "id=" + id + ", "
        + "book_id=" + book_id + ", "
        + "user_id=" + user_id
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Identity is checked first, and then any SyncHighlight is compared field by field through its
    // accessors.
    if (o instanceof SyncHighlight) {
      SyncHighlight that = (SyncHighlight) o;
      return (this.id == that.id())
           && (this.book_id.equals(that.book_id()))
           && (this.user_id == that.user_id());
    }
    return false;
  }

  /**
   * Starts at 1 and, for each of the three fields, multiplies by 1000003 and XORs in that field's
   * hash. A user_id of 0 folds to 0, so its final step changes h only by the multiplication.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= (int) ((this.id >>> 32) ^ this.id);
    h *= 1000003;
    h ^= this.book_id.hashCode();
    h *= 1000003;
    h ^= (int) ((this.user_id >>> 32) ^ this.user_id);
    return h;
  }

}
