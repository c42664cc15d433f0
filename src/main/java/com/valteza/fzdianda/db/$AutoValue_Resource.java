/*
 * Holds one immutable resource row as ten final fields and gives Resource its value behaviour. The
 * constructor rejects null for the five string fields, and the accessors return the stored values.
 * toString, equals and hashCode all read the same ten fields in the same order. AutoValue_Resource
 * builds on this type to add parcel support, so a field added here must also be added to the
 * constructor, the three value methods and that subclass.
 */
package com.valteza.fzdianda.db;

abstract class $AutoValue_Resource extends Resource {

  private final long id;
  private final int resource_id;
  private final String name;
  private final String md5;
  private final int position;
  private final String resource_path;
  private final String cover_path;
  private final String associate_id;
  private final long create_date;
  private final long update_date;

  /**
   * Primitive arguments are stored as given, but each string argument is checked before it is
   * assigned. An instance therefore never holds a null string, and the value methods below call
   * equals and hashCode on those strings without guards.
   */
  $AutoValue_Resource(
      long id,
      int resource_id,
      String name,
      String md5,
      int position,
      String resource_path,
      String cover_path,
      String associate_id,
      long create_date,
      long update_date) {
    this.id = id;
    this.resource_id = resource_id;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (md5 == null) {
      throw new NullPointerException("Null md5");
    }
    this.md5 = md5;
    this.position = position;
    if (resource_path == null) {
      throw new NullPointerException("Null resource_path");
    }
    this.resource_path = resource_path;
    if (cover_path == null) {
      throw new NullPointerException("Null cover_path");
    }
    this.cover_path = cover_path;
    if (associate_id == null) {
      throw new NullPointerException("Null associate_id");
    }
    this.associate_id = associate_id;
    this.create_date = create_date;
    this.update_date = update_date;
  }

  @Override
  public long id() {
    return id;
  }

  @Override
  public int resource_id() {
    return resource_id;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String md5() {
    return md5;
  }

  @Override
  public int position() {
    return position;
  }

  @Override
  public String resource_path() {
    return resource_path;
  }

  @Override
  public String cover_path() {
    return cover_path;
  }

  @Override
  public String associate_id() {
    return associate_id;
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
    return "Resource{"
        + "id=" + id + ", "
        + "resource_id=" + resource_id + ", "
        + "name=" + name + ", "
        + "md5=" + md5 + ", "
        + "position=" + position + ", "
        + "resource_path=" + resource_path + ", "
        + "cover_path=" + cover_path + ", "
        + "associate_id=" + associate_id + ", "
        + "create_date=" + create_date + ", "
        + "update_date=" + update_date
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any Resource is accepted, not only this class, because the other object is read through its
    // accessors. Fields are compared in declaration order, and evaluation stops at the first
    // mismatch.
    if (o instanceof Resource) {
      Resource that = (Resource) o;
      return (this.id == that.id())
           && (this.resource_id == that.resource_id())
           && (this.name.equals(that.name()))
           && (this.md5.equals(that.md5()))
           && (this.position == that.position())
           && (this.resource_path.equals(that.resource_path()))
           && (this.cover_path.equals(that.cover_path()))
           && (this.associate_id.equals(that.associate_id()))
           && (this.create_date == that.create_date())
           && (this.update_date == that.update_date());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Each step multiplies the running hash by 1000003 before folding in the next field, so
    // swapping two same-typed field values changes the result.
    h *= 1000003;
    // A long is folded to an int by XOR of its upper and lower 32 bits: for id 0x100000002 that
    // gives 1 ^ 2 = 3.
    h ^= (int) (this.id >>> 32 ^ this.id);
    h *= 1000003;
    h ^= this.resource_id;
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= this.md5.hashCode();
    h *= 1000003;
    h ^= this.position;
    h *= 1000003;
    h ^= this.resource_path.hashCode();
    h *= 1000003;
    h ^= this.cover_path.hashCode();
    h *= 1000003;
    h ^= this.associate_id.hashCode();
    h *= 1000003;
    h ^= (int) (this.create_date >>> 32 ^ this.create_date);
    h *= 1000003;
    h ^= (int) (this.update_date >>> 32 ^ this.update_date);
    return h;
  }

}
