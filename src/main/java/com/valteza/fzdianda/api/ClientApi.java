/*
 * Declares, as a Retrofit interface, every HTTP call the app makes to its server: ebook lists and
 * details, favorites, bookmarks and notes, reviews, private messages, account data, student number
 * binding, third party logins, password recovery, exam and exercise records, and questions with
 * their replies. Each method maps its parameters onto request query or form names, and Retrofit
 * turns the JSON reply into the declared result bean. Methods that return Observable send nothing
 * until subscribed, while methods that return Call send nothing until execute or enqueue is
 * called. Methods annotated with the no-cache header go straight to the network in the provider's
 * interceptor, and the rest try the network first and fall back to the disk cache. List endpoints
 * page through pager.currentPage and pager.pageSize.
 */
package com.valteza.fzdianda.api;

import com.valteza.fzdianda.bean.AppVersionResult;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.bean.resource.BookShelfListResult;
import com.valteza.fzdianda.bean.resource.BookmarkListResult;
import com.valteza.fzdianda.bean.resource.CategoryListResult;
import com.valteza.fzdianda.bean.resource.CommentListResult;
import com.valteza.fzdianda.bean.resource.CommentResult;
import com.valteza.fzdianda.bean.resource.NoteListResult;
import com.valteza.fzdianda.bean.resource.OpenReviewOrQuestionResult;
import com.valteza.fzdianda.bean.resource.QuestionListResult;
import com.valteza.fzdianda.bean.resource.QuestionResult;
import com.valteza.fzdianda.bean.resource.ReplyListResult;
import com.valteza.fzdianda.bean.resource.ResourceListResult;
import com.valteza.fzdianda.bean.resource.ResourceResult;
import com.valteza.fzdianda.bean.retrievepassword.CheckAccountResult;
import com.valteza.fzdianda.bean.user.CardBindQueryResult;
import com.valteza.fzdianda.bean.user.CardIsBindResult;
import com.valteza.fzdianda.bean.user.ContactsListResult;
import com.valteza.fzdianda.bean.user.LoginResult;
import com.valteza.fzdianda.bean.user.MailDetailResult;
import com.valteza.fzdianda.bean.user.MailListResult;
import com.valteza.fzdianda.bean.user.MajorAndAcademyResult;
import com.valteza.fzdianda.bean.user.MyCollectListResult;
import com.valteza.fzdianda.bean.user.MyCommentListResult;
import com.valteza.fzdianda.bean.user.MyExamListResult;
import com.valteza.fzdianda.bean.user.NoticeDetailResult;
import com.valteza.fzdianda.bean.user.NoticeListResult;
import com.valteza.fzdianda.bean.user.PersonalInfoResult;
import com.valteza.fzdianda.bean.user.ResetPasswordResult;
import com.valteza.fzdianda.bean.user.SecretKeyResult;
import com.valteza.fzdianda.bean.user.SignUpResult;
import com.valteza.fzdianda.bean.user.SmsValidationResult;
import com.valteza.fzdianda.bean.user.StudyCenterResult;
import com.valteza.fzdianda.bean.user.ThirdBindingListResult;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

public interface ClientApi {

    /*教材接口*/

    /**
     * 获取精品推荐
     * @param loginUser
     * @param currentPage
     * @param pageSize
     */
    @GET("/valtezaVE/api/EbookAction!list.action")
    Observable<ResourceListResult> getChoiceResources(@Query("loginUser.id") Integer loginUser, @Query("pager.currentPage") Integer currentPage, @Query("pager.pageSize") Integer pageSize);

    /**
     * 根据教材所属的类别(课程)获取教材列表
     * @param categoryId 类别的ID
     * @param loginUser 当前登陆用户的ID
     * @return
     */
    @GET("/valtezaVE/api/EbookAction!list.action")
    Observable<ResourceListResult> getResourcesByCategory(@Query("loginUser.id") Integer loginUser, @Query("queryInfo.ebookCategory.id") Integer categoryId, @Query("pager.currentPage") Integer currentPage, @Query("pager.pageSize") Integer pageSize);

    /**
     * 获取类别的列表(课程的列表)
     * @return
     */
    @GET("/valtezaVE/api/EbookCategoryAction!list.action")
    Observable<CategoryListResult> getCategorys(@Query("pager.currentPage") Integer currentPage, @Query("pager.pageSize") Integer pageSize);

    /**
     * 根据教材ID，获取教材的详细信息
     * @param loginUser
     * @param id  教材ID
     * @return
     */
    @GET("/valtezaVE/api/EbookAction!detail.action")
    Observable<ResourceResult> getResourceDetail(@Query("loginUser.id") Integer loginUser, @Query("queryInfo.id") int id);

    /**
     * 获取教材评论的列表
     * @param id 教材ID
     * @param currentPage
     * @param pageSize
     * @return
     */
    @GET("/valtezaVE/api/EbookAction!reviewList.action")
    Observable<CommentListResult> getComments(@Query("queryInfo.id")int id,
                                                          @Query("pager.currentPage") Integer currentPage,
                                                          @Query("pager.pageSize") Integer pageSize);

    /**
     * Sends the ebook id as queryInfo.id. This call has no no-cache header, so when the network
     * fails it can be answered from the disk cache.
     */
    @GET("/valtezaVE/api/EbookAction!isOpenReviewOrQuestion.action")
    Observable<OpenReviewOrQuestionResult> isOpenReviewOrQuestion(@Query("queryInfo.id")int id);

    /**
     * 书架
     * @param authUserId 用户ID
     * @return
     */
    @GET("/valtezaVE/api/BookrackAction!showMain.action")
    Observable<BookShelfListResult> getBookShelfList(@Query("loginUser.id") int authUserId);

    /**
     * 取消收藏教材的接口
     * @param loginUserId 当前用户的ID
     * @param objectId 教材的ID
     * @return result对象包含了取消收藏后的状态
     */
    @GET("/valtezaVE/api/MyEbookFavoriteAction!canleFavorite.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> cancelCollectBook(@Query("loginUser.id") int loginUserId,
                                                     @Query("favorite.objectId") int objectId);

    /**
     * 收藏教材的接口
     * @param loginUserId 当前用户的ID
     * @param objectId 教材的ID
     * @return result对象中包含了收藏后的状态（成功或者失败）
     */
    @GET("/valtezaVE/api/MyEbookFavoriteAction!saveFavorite.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> collectBook(@Query("loginUser.id") int loginUserId,
                                               @Query("favorite.objectId") int objectId);



    /**
     * 资源查找接口
     * @param authUserId 用户ID
     * @param courseName  教材名称
     * @param pageNum 分页 页码
     * @param pageSize 分页 页面容量
     * @return
     */
    @GET("/valtezaVE/api/EbookAction!list.action")
    @Headers("Cache-Control: no-cache")
    Observable<ResourceListResult> searchBook(@Query("loginUser.id") Integer authUserId,
                                                          @Query("queryInfo.course.name") String courseName,
                                                          @Query("pager.currentPage") int pageNum,
                                                          @Query("pager.pageSize") int pageSize);


    /**
     * 录制书签
     * @param objectId 资源id
     * @param markPart  书签位置
     * @param markName 书签名称
     * @param mark 书签
     * @return
     */
    @POST("/valtezaVE/api/EbookMarkAction!save.action")
    @Headers("Cache-Control: no-cache")
    Call<Result> saveBookmark(@Query("info.ebook.id") String objectId,
                        @Query("info.chapter") String markPart,
                        @Query("info.content") String markName,
                        @Query("info.mark") String mark,
                        @Query("user.id") int userId);

    /**
     * 加载书签
     * @param objectId 资源id
     * @param currentPage  当前页码
     * @param pageSize 页面容量
     * @return
     */
    @POST("/valtezaVE/api/EbookMarkAction!markList.action")
    @Headers("Cache-Control: no-cache")
    Call<BookmarkListResult> markList(@Query("queryInfo.ebook.id") String objectId,
                                     @Query("pager.currentPage")Integer currentPage,
                                     @Query("pager.pageSize")Integer pageSize,
                                     @Query("user.id") int userId);
    /**
     * 删除书签
     * @param idInfo 删除书签所需的id
     * @return
     */
    @POST("/valtezaVE/api/EbookMarkAction!logicDelete.action")
    @Headers("Cache-Control: no-cache")
    Call<Result> delBookmark(@Query("info.id") int idInfo,
                                @Query("user.id") int userId);

    /**
     * 提交书中的试卷
     * @param url 考试服务上的交卷地址
     * @param json 答卷
     * @return
     */
    @FormUrlEncoded
    @POST
    Call<Result> submitExam(@Url String url, @Field("json") String json, @Field("userId") int userId);

    /**
     * 教材做笔记
     * @param objectId 资源id
     * @param notePart  笔记所在章节
     * @param noteName 笔记的名称
     * @param noteContent 笔记内容
     * @param highLight 高亮的片段
     * @return
     */
    @POST("/valtezaVE/api/NoteAction!save.action")
    @Headers("Cache-Control: no-cache")
    Call<Result> saveNote(@Query("info.objectId") String objectId,
                                   @Query("info.chapter") String notePart,
                                   @Query("info.name") String noteName,
                                   @Query("info.content") String noteContent,
                                   @Query("info.highLight")String highLight,
                                   @Query("user.id") int userId);



    /**
     * 修改笔记
     * @param noteId 当前笔记的id
     * @param noteInfo 笔记内容
     * @return
     */
    @POST("/valtezaVE/api/NoteAction!save.action")
    @Headers("Cache-Control: no-cache")
    Call<Result> updateNote(@Query("info.id") int noteId,
                                     @Query("info.content") String noteInfo,
                                     @Query("user.id") int userId);



    /**
     * 删除笔记
     * @param noteId 笔记的ID
     * @param userId 用户ID
     * @return 返回删除的状态
     */
    @POST("/valtezaVE/api/NoteAction!delNote.action")
    @Headers("Cache-Control: no-cache")
    Call<Result> delNote(@Query("info.id") int noteId,
                        @Query("user.id") int userId);

    /**
     * 加载笔记
     * @param objectId 资源id
     * @param currentPage  当前页码
     * @param pageSize 页面容量
     * @return
     */
    @POST("/valtezaVE/api/NoteAction!noteList.action")
    @Headers("Cache-Control: no-cache")
    Call<NoteListResult> noteList(@Query("queryInfo.objectId") String objectId,
                               @Query("pager.currentPage")Integer currentPage,
                               @Query("pager.pageSize")Integer pageSize,
                               @Query("user.id") int userId);






    /**
     * 已下载资源
     * @param userId 用户ID
     * @param objectId 资源id
     * @param downloadStatus 下载的状态
     * @return
     */
    @GET("/valtezaVE/api/DownloadRecordAction!saveInfo.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> recordDown(@Query("info.createBy.id") int userId,
                                              @Query("info.objectId") int objectId,
                                              @Query("info.downloadStatus") String downloadStatus);

    /**
     * 教材评论
     * @param ebookId
     * @param content
     * @param scope
     * @return
     */
    @POST("/valtezaVE/api/ReviewAction!save.action")
    @Headers("Cache-Control: no-cache")
    Observable<CommentResult> comment(@Query("info.objectId") int ebookId,
                                                  @Query("info.content") String content,
                                                  @Query("info.score") int scope,
                                                  @Query("user.id") Integer userId);

    /**
     * 登录接口
     * @param name 用户名
     * @param password 密码
     * @return
     */
    @FormUrlEncoded
    @POST("/valtezaVE/api/LoginAction!login.action")
    @Headers("Cache-Control: no-cache")
    Observable<LoginResult> login(@Query("loginUser.acct") String name,
                                            @Field("loginUser.password") String password);

    /**
     * 登出接口
     * @param loginUser 登陆参数
     * @return
     */
    @GET("/valtezaVE/api/LoginAction!logout.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> logout(@Query("loginUser.id") int loginUser);


    /**
     * 弹出列表的网络请求(获取邮件)
     * @param id
     * @param currentPage
     * @param pageSize
     * @return
     */
    @GET("/valtezaVE/api/MessageAction!list.action")
    Observable<MailListResult> getMails(@Query("loginUser.id") int id,
                                                      @Query("pager.currentPage") Integer currentPage,
                                                      @Query("pager.pageSize") Integer pageSize);

    /**
     * 弹出列表的网络请求(获取新邮件的内容)
     * @param id
     * @param currentPage
     * @param pageSize
     * @return
     */
    @GET("/valtezaVE/api/MessageAction!viewMessage.action")
    Observable<MailDetailResult> getMailDetail(@Query("loginUser.id")int id,
                                                   @Query("authUser.id")int dealId,
                                                   @Query("pager.currentPage") Integer currentPage,
                                                   @Query("pager.pageSize") Integer pageSize);



    /**
     *
     * @param id 用户id
     * @param currentPage 当前页数
     * @param pageSize 页面容量
     * @param keyword 搜索关键字
     * @return
     */
    @GET("/valtezaVE/api/MessageAction!userList.action")
    Observable<ContactsListResult> getUserList(@Query("loginUser.id")int id,
                                      @Query("pager.currentPage")Integer currentPage,
                                      @Query("pager.pageSize")Integer pageSize,
                                      @Query("authUser.acct") String keyword);


    /**
     * 发送用户的信息
     * @param id 用户ID
     * @param message 消息的内容
     * @param receiveId 接受人的ID
     * @return
     */
    @GET("/valtezaVE/api/MessageAction!save.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> sendMessage(@Query("loginUser.id")int id,
                                  @Query("info.messageStatis.receiveIds")Integer receiveId,
                                  @Query("info.body") String message);

    /**
     * 删除消息的接口调用
     * @param id 消息发送人的ID
     * @param delIds 需要删除的消息的IDs，所有的ID应当用","连接
     * @return
     */
    @GET("/valtezaVE/api/MessageAction!deleteMoreUsersMsg.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> deleteMessages(@Query("loginUser.id") int id,
                                                          @Query("userIds") String delIds);


    /**
     * 检查应用版本
     * @return
     */
    @GET("/fjdianda/uploadVersion.ver")
    Observable<AppVersionResult>  checkAppVersion();


    /**
     * 修改信息
     * @param id
     * @param nickName
     * @param sex
     * @param phone
     * @param mail
     * @return
     */
    @GET("/valtezaVE/api/AuthUserAction!save.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> editPersonalInfo(@Query("loginUser.id") int id,
                                          @Query("info.name") String nickName,
                                          @Query("info.sex") String sex,
                                          @Query("info.mobile") String phone,
                                          @Query("info.email") String mail);

    /**
     * 请求个人信息
     * @param requestId 用户的id，返回对应的personalInfoResult结果
     * @return
     */
    @GET("/valtezaVE/api/AuthUserAction!view.action")
    Observable<PersonalInfoResult> getPersonalInfo(@Query("queryInfo.id") int requestId);

    /**
     * 公告的列表
     * @param pageNum 当前页面的编号
     * @param pageSize 页面容量
     * @return
     */
    @GET("/valtezaVE/api/NoticeAction!list.action")
    Observable<NoticeListResult> getNotices(@Query("pager.currentPage") Integer pageNum,
                                            @Query("pager.pageSize") Integer pageSize);

    /**
     * 给定的公告的id,获取对应的公告
     * @param userId 公告的id
     * @return
     */
    @GET("/valtezaVE/api/NoticeAction!view.action")
    Observable<NoticeDetailResult> getNoticeDetail(@Query("queryInfo.id") int userId);

    /**
     * 我的考试
     * @param startRowNum
     * @param userId
     * @return
     */
    @GET("/valtezaVE-exam/PersionalPaperTestJsonAction/midMyPaperJsonData")
    Observable<MyExamListResult> myExams(@Query("startRowNum") int startRowNum,
                                         @Query("userId") int userId);

    /**
     * 我的考试的查看
     * @param appType 查看类型
     * @param scopeId
     * @param answerId
     * @param userId
     * @return
     */
    @GET("/valtezaVE-exam/PersionalPaperTestJsonAction/myPaperView")
    Observable<ResponseBody> myExamView(@Query("viewType") int appType,
                                    @Query("scopeId") int scopeId,
                                    @Query("answerId") int answerId,
                                    @Query("userId") int userId);

    /**
     * 我的练习
     * @param startRowNum
     * @param userId
     * @return
     */
    @GET("/valtezaVE-exam/PersionalPaperTestJsonAction/midMyExamJsonData")
    Observable<MyExamListResult> myExercises(@Query("startRowNum") int startRowNum,
                                             @Query("userId") int userId);

    /**
     * 我的练习查看
     * @param appType 查看类型
     * @param scopeId
     * @param answerId
     * @param userId
     * @return
     */
    @GET("/valtezaVE-exam/PersionalPaperTestJsonAction/myExamView")
    Observable<ResponseBody> myExerciseView(@Query("viewType") int appType,
                                        @Query("scopeId") int scopeId,
                                        @Query("answerId") int answerId,
                                        @Query("userId") int userId);

    /**
     * 绑卡时的学习中心查询
     * @param schoolId
     * @return
     */
    @GET("/valtezaVE/api/SnoBindingAction!getCentreListBySchool.action")
    @Headers("Cache-Control: no-cache")
    Observable<StudyCenterResult> getStudyCenter(@Query("school.id") int schoolId);

    /**
     * 获取专业学校列表
     * @return
     */
    @GET("/valtezaVE/api/SnoBindingAction!majorAndSchoolList.action")
    @Headers("Cache-Control: no-cache")
    Observable<MajorAndAcademyResult> getMajorAndAcademy();

    /**
     * 检测学号是否重复
     * @param studentNumber
     * @return
     */
    @POST("/valtezaVE/api/SnoBindingAction!checkStudentNoRepeat.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> checkStudentNoRepeat(@Query("info.studentNo") String studentNumber);

    /**
     * 获取学号绑定状态
     * @param userId
     * @return
     */
    @GET("/valtezaVE/api/SnoBindingAction!snoBingIsTure.action")
    @Headers("Cache-Control: no-cache")
    Observable<CardIsBindResult> getCardBindingState(@Query("loginUser.id") int userId);

    /**
     * 学号绑定
     * @param userId
     * @param number
     * @param birthday
     * @param studyCenterId
     * @param schoolId
     * @param professionId
     * @return
     */
    @POST("/valtezaVE/api/SnoBindingAction!save.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> cardBinding(@Query("loginUser.id") int userId,
                                              @Query("studentNoData.studentNo") String number,
                                              @Query("studentNoData.birthday") String birthday,
                                              @Query("studentData.school.id") int studyCenterId,
                                              @Query("studentData.studyCentre.id") int schoolId,
                                              @Query("studentData.major.id") int professionId);

    /**
     * 修改学号绑定信息
     * @param userId
     * @param studyCenterId
     * @param schoolId
     * @param professionId
     * @return
     */
    @GET("/valtezaVE/api/SnoBindingAction!update.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> updateCardBinding(@Query("loginUser.id") int userId,
                                              @Query("studentData.school.id") int studyCenterId,
                                              @Query("studentData.studyCentre.id") int schoolId,
                                              @Query("studentData.major.id") int professionId);

    /**
     * 查看绑定的学号
     * @param userId
     * @return
     */
    @GET("/valtezaVE/api/SnoBindingAction!queryInfo.action")
    @Headers("Cache-Control: no-cache")
    Observable<CardBindQueryResult> cardBindQuery(@Query("loginUser.id") int userId);

    /**
     * 检测账号名是否重复
     * @param info
     * @return
     */
    @POST("/valtezaVE/api/AuthUserAction!checkNameRepeat.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> checkNameRepeat(@Query("info.acct") String info);

    /**
     * 第三方普通登陆绑定
     * @return
     */
    @POST("/valtezaVE/api/IdVerifiedAction!socialBind.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> thirdBinding(@Query("info.authUser.id") int authUserId,
                                     @Query("info.identifier") String identifier,
                                    @Query("info.accessToken") String accessToken,
                                    @Query("info.identityType") String identityType,
                                    @Query("info.authUser.name") String namel,
                                    @Query("info.authUser.photo.fileUrl") String photoUrl);

    /**
     * 第三方登陆
     * @param identifier 第三方登陆用户标识
     * @param identityType 第三方登陆，输入方式的标识
     * @return
     */
    @GET("/valtezaVE/api/IdVerifiedAction!oauthLogin.action")
    @Headers("Cache-Control: no-cache")
    Observable<LoginResult> thirdLogin(@Query("info.identifier") String identifier,
                                       @Query("info.identityType") String identityType);

    /**
     * 第三方登陆绑定
     * @param identifier
     * @param identityType
     * @return
     */
    @POST("/valtezaVE/api/IdVerifiedAction!confirmRelation.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> ensureThirdBinding(@Query("info.authUser.id") int authUserId,
                                     @Query("info.identifier") String identifier,
                                     @Query("info.accessToken") String accessToken,
                                     @Query("info.identityType") String identityType,
                                     @Query("info.authUser.name") String namel,
                                     @Query("info.authUser.photo.fileUrl") String photoUrl);

    /**
     * 第三方绑定列表获取
     * @param authUserId
     * @return
     */
    @GET("/valtezaVE/api/IdVerifiedAction!list.action")
    @Headers("Cache-Control: no-cache")
    Observable<ThirdBindingListResult> getThirdBindingList(@Query("queryInfo.authUser.id") int authUserId);

    /**
     * 解绑第三方绑定列表
     * @param studentNumber
     */
    @GET("/valtezaVE/api/IdVerifiedAction!remove.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> cancelThirdBinding(@Query("info.id") int studentNumber);

    /**
     * 通过服务器来获取对应的key值
     * @param key
     * @return
     */
    @FormUrlEncoded
    @POST("/valtezaVE/RsSrvAction!getSecretKey.action")
    @Headers("Cache-Control: no-cache")
    Observable<SecretKeyResult> getSecretKey(@Field("jsonStr") String key);

    /**
     * 请求发送验证码
     * @param jsonInfo
     * @param type 验证码的用途
     * @return
     */
    @FormUrlEncoded
    @POST("/valtezaVE/RsSrvAction!sendSmsValidation.action")
    @Headers("Cache-Control: no-cache")
    Observable<SmsValidationResult> sendSmsValidation(@Field("jsonStr") String jsonInfo,
                                                      @Query("type") int type);

    /**
     * 账号验证(密码找回)
     * @param acct
     */
    @POST("/valtezaVE/api/FindPwdAction!checkAcct.action")
    @Headers("Cache-Control: no-cache")
    Observable<CheckAccountResult> checkAcct(@Query("queryInfo.acct") String acct);

    /**
     * 重置密码(密码找回)
     * @param mobile
     * @param password
     * @param shortMessage
     * @return
     */
    @GET("/valtezaVE/RsSrvAction!resetUserPassWord.action")
    @Headers("Cache-Control: no-cache")
    Observable<ResetPasswordResult> resetPassword(@Query("authUserData.mobile") String mobile,
                                                  @Query("authUserData.password") String password,
                                                  @Query("smsCode") String shortMessage);

    /**
     * 中心登陆页的注册
     * @param userName
     * @param password
     * @param realName
     * @param sex
     * @return
     */
    @FormUrlEncoded
    @POST("/valtezaVE/api/RegisterAction!regist.action")
    @Headers("Cache-Control: no-cache")
    Observable<SignUpResult> signUp(@Query("loginUser.acct") String userName,
                                            @Field("loginUser.password") String password,
                                            @Query("loginUser.name") String realName,
                                            @Query("loginUser.sex") String sex,
                                            @Query("idVerified.identifier") String identifier,
                                            @Query("idVerified.accessToken") String accessToken,
                                            @Query("idVerified.identityType") String identityType,
                                            @Query("idVerified.authUser.name") String namel,
                                            @Query("idVerified.authUser.photo.fileUrl") String photoUrl);

    /**
     * 修改密码
     * @param shortMessage
     * @param password
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/valtezaVE/api/FindPwdAction!changePwd.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> changePwd(@Field("queryInfo.newPassword") String shortMessage,
                                            @Field("queryInfo.password") String password,
                                            @Query("queryInfo.id") int userId);

    /**
     * 修改密码
     * @param password
     * @param newPassword
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/valtezaVE/api/StudentAction!modifyPwd.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> modifyPwd(@Query("info.authUser.id") int userId,
                                            @Field("usedPassword") String password,
                                            @Field("info.authUser.password") String newPassword);

    /**
     * 我的问答列表获取
     * @param objectId
     * @param currentPage
     * @param pageSize
     * @return
     */
    @GET("/valtezaVE/api/VodQuestionAction!showMain.action")
    Observable<QuestionListResult> questionList(@Query("queryInfo.objectId") int objectId,
                                                @Query("pager.currentPage") Integer currentPage,
                                                @Query("pager.pageSize") Integer pageSize);

    /**
     * 我的问答详细
     * @param userId
     */
    @POST("/valtezaVE/api/VodQuestionAction!detailView.action")
    @Headers("Cache-Control: no-cache")
    Observable<QuestionResult> questionDetail(@Query("info.id") int userId);

    /**
     * 我的问答评论
     * @param userId
     */
    @POST("/valtezaVE/api/VodQuestionAction!answerList.action")
    @Headers("Cache-Control: no-cache")
    Observable<ReplyListResult> questionReplyList(@Query("info.id") int userId,
                                                  @Query("pager.currentPage") Integer currentPage,
                                                  @Query("pager.pageSize") Integer pageSize);


    /**
     * 我的问答提问
     * @param objectId
     * @param title
     * @param content
     * @param userId
     */
    @POST("/valtezaVE/api/VodQuestionAction!save.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> questionSave(@Query("info.objectId") int objectId,
                                    @Query("info.title") String title,
                                    @Query("info.content") String content,
                                    @Query("user.id") int userId);

    /**
     * 我的问答评论
     * @param id
     * @param answer
     * @param userId
     */
    @POST("/valtezaVE/api/VodQuestionAction!answerSave.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> replySave(@Query("answer.vodQuestionId") int id,
                                        @Query("answer.content") String answer,
                                        @Query("user.id") int userId);

    /**
     * 我的评论列表
     * @param userId
     * @param currentPage
     * @param pageSize
     * @return
     */
    @GET("/valtezaVE/api/MyReviewAction!list.action")
    Observable<MyCommentListResult> myComments(@Query("loginUser.id") int userId,
                                               @Query("pager.currentPage") Integer currentPage,
                                               @Query("pager.pageSize") Integer pageSize);

    /**
     * 我的收藏列表
     * @param userId
     * @param currentPage
     * @param pageSize
     * @return
     */
    @GET("/valtezaVE/api/MyEbookFavoriteAction!list.action")
    Observable<MyCollectListResult> myCollects(@Query("loginUser.id") int userId,
                                               @Query("pager.currentPage") Integer currentPage,
                                               @Query("pager.pageSize") Integer pageSize);

    /**
     * 验证密保
     * @param answer
     * @param id
     * @return
     */
    @POST("/valtezaVE/api/FindPwdAction!validAnswer.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> protectionVerification(@Query("protection.answer") String answer,@Query("protection.id") int id);

    /**
     * 发送email进行邮件验证
     * @param email 用户的邮箱
     * @param id 用户id
     * @return
     */
    @POST("/valtezaVE/api/FindPwdAction!sendEmail.action")
    @Headers("Cache-Control: no-cache")
    Observable<Result> sendEmail(@Query("queryInfo.email") String email,@Query("queryInfo.id") int id);






}
