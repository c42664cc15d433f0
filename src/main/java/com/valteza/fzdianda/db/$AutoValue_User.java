/*
 * Holds one immutable user record of seventeen fields and supplies User with accessors, toString,
 * equals and hashCode. The constructor refuses null for each of the ten string fields. The four
 * longs (id, userId and the two dates) and the three boolean flags are stored as passed. Every
 * value method walks the fields in declaration order, and the parcel subclass writes them in that
 * order too. A new field therefore has to be threaded through the constructor, all three value
 * methods and that subclass together.
 */
package com.valteza.fzdianda.db;

abstract class $AutoValue_User extends User {

  private final long id;
  private final long userId;
  private final String userName;
  private final String passWord;
  private final boolean activate;
  private final String picUrl;
  private final String name;
  private final String sex;
  private final String mobile;
  private final String unit;
  private final String email;
  private final boolean memberFlag;
  private final boolean cardFlag;
  private final String status;
  private final String studentNo;
  private final long create_date;
  private final long update_date;

  /**
   * The checks run in parameter order, so when several strings are null the exception names the
   * first of them; for example, Null userName is reported before Null passWord.
   */
  $AutoValue_User(
      long id,
      long userId,
      String userName,
      String passWord,
      boolean activate,
      String picUrl,
      String name,
      String sex,
      String mobile,
      String unit,
      String email,
      boolean memberFlag,
      boolean cardFlag,
      String status,
      String studentNo,
      long create_date,
      long update_date) {
    this.id = id;
    this.userId = userId;
    if (userName == null) {
      throw new NullPointerException("Null userName");
    }
    this.userName = userName;
    if (passWord == null) {
      throw new NullPointerException("Null passWord");
    }
    this.passWord = passWord;
    this.activate = activate;
    if (picUrl == null) {
      throw new NullPointerException("Null picUrl");
    }
    this.picUrl = picUrl;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (sex == null) {
      throw new NullPointerException("Null sex");
    }
    this.sex = sex;
    if (mobile == null) {
      throw new NullPointerException("Null mobile");
    }
    this.mobile = mobile;
    if (unit == null) {
      throw new NullPointerException("Null unit");
    }
    this.unit = unit;
    if (email == null) {
      throw new NullPointerException("Null email");
    }
    this.email = email;
    this.memberFlag = memberFlag;
    this.cardFlag = cardFlag;
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
    if (studentNo == null) {
      throw new NullPointerException("Null studentNo");
    }
    this.studentNo = studentNo;
    this.create_date = create_date;
    this.update_date = update_date;
  }

  @Override
  public long id() {
    return id;
  }

  @Override
  public long userId() {
    return userId;
  }

  @Override
  public String userName() {
    return userName;
  }

  @Override
  public String passWord() {
    return passWord;
  }

  @Override
  public boolean activate() {
    return activate;
  }

  @Override
  public String picUrl() {
    return picUrl;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String sex() {
    return sex;
  }

  @Override
  public String mobile() {
    return mobile;
  }

  @Override
  public String unit() {
    return unit;
  }

  @Override
  public String email() {
    return email;
  }

  @Override
  public boolean memberFlag() {
    return memberFlag;
  }

  @Override
  public boolean cardFlag() {
    return cardFlag;
  }

  @Override
  public String status() {
    return status;
  }

  @Override
  public String studentNo() {
    return studentNo;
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
    // Prints every field as a name=value pair in declaration order, inside User{...}, with ", "
    // between the pairs.
    return "User{"
        + "id=" + id + ", "
        + "userId=" + userId + ", "
        + "userName=" + userName + ", "
        + "passWord=" + passWord + ", "
        + "activate=" + activate + ", "
        + "picUrl=" + picUrl + ", "
        + "name=" + name + ", "
        + "sex=" + sex + ", "
        + "mobile=" + mobile + ", "
        + "unit=" + unit + ", "
        + "email=" + email + ", "
        + "memberFlag=" + memberFlag + ", "
        + "cardFlag=" + cardFlag + ", "
        + "status=" + status + ", "
        + "studentNo=" + studentNo + ", "
        + "create_date=" + create_date + ", "
        + "update_date=" + update_date
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any User is accepted because the other object is read through its accessors. Strings compare
    // with equals and primitives with ==, and the comparison stops at the first field that
    // differs.
    if (o instanceof User) {
      User that = (User) o;
      return (this.id == that.id())
           && (this.userId == that.userId())
           && (this.userName.equals(that.userName()))
           && (this.passWord.equals(that.passWord()))
           && (this.activate == that.activate())
           && (this.picUrl.equals(that.picUrl()))
           && (this.name.equals(that.name()))
           && (this.sex.equals(that.sex()))
           && (this.mobile.equals(that.mobile()))
           && (this.unit.equals(that.unit()))
           && (this.email.equals(that.email()))
           && (this.memberFlag == that.memberFlag())
           && (this.cardFlag == that.cardFlag())
           && (this.status.equals(that.status()))
           && (this.studentNo.equals(that.studentNo()))
           && (this.create_date == that.create_date())
           && (this.update_date == that.update_date());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and multiplies by 1000003 before each field, so the position of a field matters
    // as well as its value.
    int h = 1;
    h *= 1000003;
    // Each long folds to an int by XOR of its high and low halves. A userId of 5 gives 0 ^ 5 = 5,
    // while 0x200000001 gives 2 ^ 1 = 3.
    h ^= (int) (this.id >>> 32 ^ this.id);
    h *= 1000003;
    h ^= (int) (this.userId >>> 32 ^ this.userId);
    h *= 1000003;
    h ^= this.userName.hashCode();
    h *= 1000003;
    h ^= this.passWord.hashCode();
    h *= 1000003;
    // A boolean contributes 1231 when true and 1237 when false, the same pair Boolean.hashCode
    // uses, so flipping a flag changes this step.
    h ^= this.activate ? 1231 : 1237;
    h *= 1000003;
    h ^= this.picUrl.hashCode();
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= this.sex.hashCode();
    h *= 1000003;
    h ^= this.mobile.hashCode();
    h *= 1000003;
    h ^= this.unit.hashCode();
    h *= 1000003;
    h ^= this.email.hashCode();
    h *= 1000003;
    h ^= this.memberFlag ? 1231 : 1237;
    h *= 1000003;
    h ^= this.cardFlag ? 1231 : 1237;
    h *= 1000003;
    h ^= this.status.hashCode();
    h *= 1000003;
    h ^= this.studentNo.hashCode();
    h *= 1000003;
    h ^= (int) (this.create_date >>> 32 ^ this.create_date);
    h *= 1000003;
    h ^= (int) (this.update_date >>> 32 ^ this.update_date);
    return h;
  }

}
