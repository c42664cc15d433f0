/*
 * Immutable value for one bookmark, made of ten fields: four longs for the id, user and the two
 * dates, five strings, and an order long. The constructor rejects null strings, so every accessor
 * that returns a String gives a non-null value. Equality and hashing cover all ten fields,
 * including id and both dates. Because of that, two bookmarks on the same text that differ only in
 * update_date are not equal.
 */
package com.valteza.epub3reader.db;

abstract class $AutoValue_Bookmark extends Bookmark {
  private final long id;

  private final String name;

  private final String content;

  private final String selection;

  private final String book_id;

  private final String page_id;

  private final long user_id;

  private final long create_date;

  private final long update_date;

  private final long order;

  /**
   * The five strings are checked in parameter order, and the first null one decides the
   * NullPointerException message. The longs, including order, are taken as they are with no range
   * check.
   */
  $AutoValue_Bookmark(
      long id,
      String name,
      String content,
      String selection,
      String book_id,
      String page_id,
      long user_id,
      long create_date,
      long update_date,
      long order) {
    this.id = id;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (content == null) {
      throw new NullPointerException("Null content");
    }
    this.content = content;
    if (selection == null) {
      throw new NullPointerException("Null selection");
    }
    this.selection = selection;
    if (book_id == null) {
      throw new NullPointerException("Null book_id");
    }
    this.book_id = book_id;
    if (page_id == null) {
      throw new NullPointerException("Null page_id");
    }
    this.page_id = page_id;
    this.user_id = user_id;
    this.create_date = create_date;
    this.update_date = update_date;
    this.order = order;
  }

  @Override
  public long id() {
    return id;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String content() {
    return content;
  }

  @Override
  public String selection() {
    return selection;
  }

  @Override
  public String book_id() {
    return book_id;
  }

  @Override
  public String page_id() {
    return page_id;
  }

  @Override
  public long user_id() {
    return user_id;
  }

  @Override
  public long create_date() {
    return create_date;
  }

  @Override
  public long update_date() {
    return update_date;
  }

  @Override
  public long order() {
    return order;
  }

  /**
   * Prints every field with its name, so any long content or selection text appears in full in the
   * output.
   */
  @Override
  public String toString() {
    return "Bookmark{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "content=" + content + ", "
        + "selection=" + selection + ", "
        + "book_id=" + book_id + ", "
        + "page_id=" + page_id + ", "
        + "user_id=" + user_id + ", "
        + "create_date=" + create_date + ", "
        + "update_date=" + update_date + ", "
        + "order=" + order
        + "}";
  }

  /**
   * Checks identity first and then accepts any Bookmark, comparing its ten values through the
   * accessors. Because this side's strings are never null, a null string returned by another
   * implementation simply makes the result false.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Bookmark) {
      Bookmark that = (Bookmark) o;
      return (this.id == that.id())
           && (this.name.equals(that.name()))
           && (this.content.equals(that.content()))
           && (this.selection.equals(that.selection()))
           && (this.book_id.equals(that.book_id()))
           && (this.page_id.equals(that.page_id()))
           && (this.user_id == that.user_id())
           && (this.create_date == that.create_date())
           && (this.update_date == that.update_date())
           && (this.order == that.order());
    }
    return false;
  }

  /**
   * Applies the same multiply-by-1000003-then-XOR step once per field, in the same order as
   * equals. Reordering these lines would change every hash value, although equal objects would
   * still hash alike. Each long goes through (int) (x >>> 32 ^ x); for order = 3 the fold gives 3.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= (int) ((this.id >>> 32) ^ this.id);
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= this.content.hashCode();
    h *= 1000003;
    h ^= this.selection.hashCode();
    h *= 1000003;
    h ^= this.book_id.hashCode();
    h *= 1000003;
    h ^= this.page_id.hashCode();
    h *= 1000003;
    h ^= (int) ((this.user_id >>> 32) ^ this.user_id);
    h *= 1000003;
    h ^= (int) ((this.create_date >>> 32) ^ this.create_date);
    h *= 1000003;
    h ^= (int) ((this.update_date >>> 32) ^ this.update_date);
    h *= 1000003;
    h ^= (int) ((this.order >>> 32) ^ this.order);
    return h;
  }

}
