/*
 * Small immutable value pairing a row id with a book_id string and a user_id. Only book_id may not
 * be null, and equals and hashCode use all three values.
 */
package com.valteza.epub3reader.db;

abstract class $AutoValue_SyncBookmark extends SyncBookmark {
  private final long id;

  private final String book_id;

  private final long user_id;

  /**
   * Only book_id is checked, because the other two are primitives and cannot be null.
   */
  $AutoValue_SyncBookmark(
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
    return "SyncBookmark{"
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
    if (o instanceof SyncBookmark) {
      SyncBookmark that = (SyncBookmark) o;
      return (this.id == that.id())
           && (this.book_id.equals(that.book_id()))
           && (this.user_id == that.user_id());
    }
    return false;
  }

  /**
   * Each of the three fields is mixed as multiply by 1000003 then XOR. With id = 1 the first step
   * gives 1000003 ^ 1 = 1000002. book_id's String.hashCode is mixed in next, then user_id's folded
   * halves.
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
