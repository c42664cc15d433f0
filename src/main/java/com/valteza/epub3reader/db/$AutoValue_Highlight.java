/*
 * Immutable value for one highlight with eleven fields. They are id, highlightId, name, content,
 * the serialize string, book and page ids, user_id, two dates and order. The constructor refuses
 * null strings, accessors return the stored values, and equals, hashCode and toString each cover
 * all eleven fields in declaration order.
 */
package com.valteza.epub3reader.db;

abstract class $AutoValue_Highlight extends Highlight {
  private final long id;

  private final String highlightId;

  private final String name;

  private final String content;

  private final String serialize;

  private final String book_id;

  private final String page_id;

  private final long user_id;

  private final long create_date;

  private final long update_date;

  private final long order;

  /**
   * The six strings are checked in the order highlightId, name, content, serialize, book_id,
   * page_id. A null in any of them throws NullPointerException before the later fields are set.
   * The five longs are stored without any checks.
   */
  $AutoValue_Highlight(
      long id,
      String highlightId,
      String name,
      String content,
      String serialize,
      String book_id,
      String page_id,
      long user_id,
      long create_date,
      long update_date,
      long order) {
    this.id = id;
    if (highlightId == null) {
      throw new NullPointerException("Null highlightId");
    }
    this.highlightId = highlightId;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (content == null) {
      throw new NullPointerException("Null content");
    }
    this.content = content;
    if (serialize == null) {
      throw new NullPointerException("Null serialize");
    }
    this.serialize = serialize;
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
  public String highlightId() {
    return highlightId;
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
  public String serialize() {
    return serialize;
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
   * Writes serialize and content into the text unchanged, so the output can be as long as those
   * strings.
   */
  @Override
  public String toString() {
    return "Highlight{"
        + "id=" + id + ", "
        + "highlightId=" + highlightId + ", "
        + "name=" + name + ", "
        + "content=" + content + ", "
        + "serialize=" + serialize + ", "
        + "book_id=" + book_id + ", "
        + "page_id=" + page_id + ", "
        + "user_id=" + user_id + ", "
        + "create_date=" + create_date + ", "
        + "update_date=" + update_date + ", "
        + "order=" + order
        + "}";
  }

  /**
   * Accepts any Highlight and compares its eleven values through the accessors. Because id and
   * highlightId are both compared, matching highlightIds alone do not make two objects equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Highlight) {
      Highlight that = (Highlight) o;
      return (this.id == that.id())
           && (this.highlightId.equals(that.highlightId()))
           && (this.name.equals(that.name()))
           && (this.content.equals(that.content()))
           && (this.serialize.equals(that.serialize()))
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
   * Each field is mixed in with h = h * 1000003 followed by h ^= fieldHash. String hashes come
   * from String.hashCode, and long hashes come from XORing the two 32-bit halves. For id = 5 and h
   * = 1, the first step yields 1000006. The same field order as equals keeps equal objects on
   * equal hashes.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= (int) ((this.id >>> 32) ^ this.id);
    h *= 1000003;
    h ^= this.highlightId.hashCode();
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= this.content.hashCode();
    h *= 1000003;
    h ^= this.serialize.hashCode();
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
