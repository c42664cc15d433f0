/*
 * Immutable holder for one attachment record with six values. The constructor stores the values
 * and refuses null strings, and the accessors return them unchanged. toString, equals and hashCode
 * all read the same six fields in the same order. The class is abstract, so it is only
 * instantiated through a subclass.
 */
package com.valteza.epub3reader.db;

abstract class $AutoValue_Attachment extends Attachment {
  private final long id;

  private final String name;

  private final String attachment_type;

  private final String attachment_path;

  private final long create_date;

  private final long update_date;

  /**
   * The longs are stored as given. Each String is checked before it is assigned, so a null name,
   * type or path throws NullPointerException and no object is built. equals and hashCode depend on
   * this, because they call methods on the strings without null checks.
   */
  $AutoValue_Attachment(
      long id,
      String name,
      String attachment_type,
      String attachment_path,
      long create_date,
      long update_date) {
    this.id = id;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (attachment_type == null) {
      throw new NullPointerException("Null attachment_type");
    }
    this.attachment_type = attachment_type;
    if (attachment_path == null) {
      throw new NullPointerException("Null attachment_path");
    }
    this.attachment_path = attachment_path;
    this.create_date = create_date;
    this.update_date = update_date;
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
  public String attachment_type() {
    return attachment_type;
  }

  @Override
  public String attachment_path() {
    return attachment_path;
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
  public String toString() {
    return "Attachment{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "attachment_type=" + attachment_type + ", "
        + "attachment_path=" + attachment_path + ", "
        + "create_date=" + create_date + ", "
        + "update_date=" + update_date
        + "}";
  }

  /**
   * Matches any Attachment, not only this class, and reads the other side through its accessors.
   * Two objects with the same six values are equal, and a different id alone makes them unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Attachment) {
      Attachment that = (Attachment) o;
      return (this.id == that.id())
           && (this.name.equals(that.name()))
           && (this.attachment_type.equals(that.attachment_type()))
           && (this.attachment_path.equals(that.attachment_path()))
           && (this.create_date == that.create_date())
           && (this.update_date == that.update_date());
    }
    return false;
  }

  /**
   * Starts from 1 and, for each field in declaration order, multiplies by 1000003 and XORs in that
   * field's hash. A long is folded by XORing its high and low halves, so id 5 contributes 5, and
   * the first step gives 1000003 ^ 5 = 1000006.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= (int) ((this.id >>> 32) ^ this.id);
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= this.attachment_type.hashCode();
    h *= 1000003;
    h ^= this.attachment_path.hashCode();
    h *= 1000003;
    h ^= (int) ((this.create_date >>> 32) ^ this.create_date);
    h *= 1000003;
    h ^= (int) ((this.update_date >>> 32) ^ this.update_date);
    return h;
  }

}
