/*
 * Immutable value for one comment, made of fourteen fields. Seven of them are strings, among them
 * commentId, description, comment_type and selection, and the rest are longs such as
 * attachment_id, user_id and the dates. Construction rejects any null string, so the later methods
 * treat the strings as present. equals, hashCode and toString all cover every field, so a change
 * to any value, even update_date, gives an unequal object.
 */
package com.valteza.epub3reader.db;

abstract class $AutoValue_Comment extends Comment {
  private final long id;

  private final String commentId;

  private final String name;

  private final String content;

  private final String description;

  private final String comment_type;

  private final long attachment_id;

  private final String book_id;

  private final String page_id;

  private final long user_id;

  private final String selection;

  private final long create_date;

  private final long update_date;

  private final long order;

  /**
   * The null checks are interleaved with the assignments in parameter order: commentId, name,
   * content, description, comment_type, book_id, page_id and then selection. The first null one
   * stops construction. attachment_id, user_id and the other longs take any value, including 0 and
   * negatives.
   */
  $AutoValue_Comment(
      long id,
      String commentId,
      String name,
      String content,
      String description,
      String comment_type,
      long attachment_id,
      String book_id,
      String page_id,
      long user_id,
      String selection,
      long create_date,
      long update_date,
      long order) {
    this.id = id;
    if (commentId == null) {
      throw new NullPointerException("Null commentId");
    }
    this.commentId = commentId;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (content == null) {
      throw new NullPointerException("Null content");
    }
    this.content = content;
    if (description == null) {
      throw new NullPointerException("Null description");
    }
    this.description = description;
    if (comment_type == null) {
      throw new NullPointerException("Null comment_type");
    }
    this.comment_type = comment_type;
    // attachment_id is a primitive long, so it can never be null. Whatever value a caller uses to
    // mean no attachment is stored like any other number.
    this.attachment_id = attachment_id;
    if (book_id == null) {
      throw new NullPointerException("Null book_id");
    }
    this.book_id = book_id;
    if (page_id == null) {
      throw new NullPointerException("Null page_id");
    }
    this.page_id = page_id;
    this.user_id = user_id;
    if (selection == null) {
      throw new NullPointerException("Null selection");
    }
    this.selection = selection;
    this.create_date = create_date;
    this.update_date = update_date;
    this.order = order;
  }

  @Override
  public long id() {
    return id;
  }

  @Override
  public String commentId() {
    return commentId;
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
  public String description() {
    return description;
  }

  @Override
  public String comment_type() {
    return comment_type;
  }

  @Override
  public long attachment_id() {
    return attachment_id;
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
  public String selection() {
    return selection;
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
   * Lists the fields in declaration order with their names. The free-text fields content,
   * description and selection are printed in full.
   */
  @Override
  public String toString() {
    return "Comment{"
        + "id=" + id + ", "
        + "commentId=" + commentId + ", "
        + "name=" + name + ", "
        + "content=" + content + ", "
        + "description=" + description + ", "
        + "comment_type=" + comment_type + ", "
        + "attachment_id=" + attachment_id + ", "
        + "book_id=" + book_id + ", "
        + "page_id=" + page_id + ", "
        + "user_id=" + user_id + ", "
        + "selection=" + selection + ", "
        + "create_date=" + create_date + ", "
        + "update_date=" + update_date + ", "
        + "order=" + order
        + "}";
  }

  /**
   * Identity short-circuits first, and then any Comment is compared through its accessors across
   * all fourteen values, longs with == and strings with equals. Both id and commentId take part,
   * so two comments that share a commentId but have different ids are not equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Comment) {
      Comment that = (Comment) o;
      return (this.id == that.id())
           && (this.commentId.equals(that.commentId()))
           && (this.name.equals(that.name()))
           && (this.content.equals(that.content()))
           && (this.description.equals(that.description()))
           && (this.comment_type.equals(that.comment_type()))
           && (this.attachment_id == that.attachment_id())
           && (this.book_id.equals(that.book_id()))
           && (this.page_id.equals(that.page_id()))
           && (this.user_id == that.user_id())
           && (this.selection.equals(that.selection()))
           && (this.create_date == that.create_date())
           && (this.update_date == that.update_date())
           && (this.order == that.order());
    }
    return false;
  }

  /**
   * Folds the fourteen fields in the same order as equals. Each step multiplies by 1000003 and
   * then XORs in the field's hash, and long fields contribute their high half XORed with their low
   * half. For example, attachment_id = 0 contributes 0, so that step only multiplies. Equal
   * comments give equal hashes because the same fields are used.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= (int) ((this.id >>> 32) ^ this.id);
    h *= 1000003;
    h ^= this.commentId.hashCode();
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= this.content.hashCode();
    h *= 1000003;
    h ^= this.description.hashCode();
    h *= 1000003;
    h ^= this.comment_type.hashCode();
    h *= 1000003;
    h ^= (int) ((this.attachment_id >>> 32) ^ this.attachment_id);
    h *= 1000003;
    h ^= this.book_id.hashCode();
    h *= 1000003;
    h ^= this.page_id.hashCode();
    h *= 1000003;
    h ^= (int) ((this.user_id >>> 32) ^ this.user_id);
    h *= 1000003;
    h ^= this.selection.hashCode();
    h *= 1000003;
    h ^= (int) ((this.create_date >>> 32) ^ this.create_date);
    h *= 1000003;
    h ^= (int) ((this.update_date >>> 32) ^ this.update_date);
    h *= 1000003;
    h ^= (int) ((this.order >>> 32) ^ this.order);
    return h;
  }

}
