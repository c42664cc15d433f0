/*
 * Small immutable value with the same shape as the bookmark sync record: an id, a non-null book_id
 * and a user_id. All three fields decide equality and the hash.
 */
package com.valteza.epub3reader.db;

abstract class $AutoValue_SyncComment extends SyncComment {
  private final long id;

  private final String book_id;

  private final long user_id;

  /**
   * A null book_id throws NullPointerException. The id and user_id longs are stored as given.
   */
  $AutoValue_SyncComment(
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
    return "SyncComment{"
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
    // Any SyncComment matches when its id, book_id and user_id are equal. It does not have to be
    // the same concrete class.
    if (o instanceof SyncComment) {
      SyncComment that = (SyncComment) o;
      return (this.id == that.id())
           && (this.book_id.equals(that.book_id()))
           && (this.user_id == that.user_id());
    }
    return false;
  }

  /**
   * Uses the same multiply-by-1000003 and XOR scheme over id, book_id and user_id in that order.
   * Two objects that are equal under equals therefore produce the same int.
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
