package app.evrimex.android;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user, or a post together with its poster, as the lists, the detail page and the chat room
 * carry it. The nickname and comment keep the server's Base64 text and are decoded when read.
 */
public class UserProfile implements Serializable {

    private int id;
    private String nickname = "";
    private Date birth;
    private String gender = "";
    private int region;
    private String profileUrl = "";
    private int profileImageCount;
    private String wechatId, skypeId, lineId, kakaoId;
    private String comment = "";
    private String userType = "USER";
    private String postId = "";
    private String imageFile = "";

    /**
     * Reads a user, or a post with its poster (postId, image, type), from the server's JSON.
     * Absent fields keep their defaults; an unparsable birth is logged and left unset.
     */
    static UserProfile fromJson(JSONObject data) throws JSONException {
        UserProfile profile = new UserProfile();
        profile.setId(data.getInt("id"));
        profile.setNickname(data.optString("nickname"));
        profile.setGender(data.optString("gender"));
        profile.setRegion(data.optInt("region"));
        profile.setProfileUrl(data.optString("profileURL"));
        JSONArray images = data.optJSONArray("profileImages");
        profile.setProfileImageCount(images == null ? 0 : images.length());
        profile.setComment(data.optString("comment"));
        profile.setUserType(data.optString("type", "USER"));
        profile.setPostId(data.optString("postId"));
        profile.setImageFile(data.optString("image"));
        try {
            if (data.has("birth")) {
                profile.setBirth(data.getString("birth"));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return profile;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The nickname decoded from its Base64 form.
     */
    public String getName() throws UnsupportedEncodingException {
        return AppSession.peekInstance().decodeBase64(nickname);
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * birth is in the server's form, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".
     */
    public void setBirth(String birth) throws ParseException {
        this.birth = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(birth);
    }

    /**
     * Current year less the birth year, the year-only rule AppSession.getAgeText uses; 0 without
     * a birth date.
     */
    public int getAge() {
        if (birth == null) {
            return 0;
        }
        Calendar born = Calendar.getInstance();
        born.setTime(birth);
        return Calendar.getInstance().get(Calendar.YEAR) - born.get(Calendar.YEAR);
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getRegion() {
        return region;
    }

    public void setRegion(int region) {
        this.region = region;
    }

    public String getProfileImage() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public int getProfileImageCount() {
        return profileImageCount;
    }

    public void setProfileImageCount(int profileImageCount) {
        this.profileImageCount = profileImageCount;
    }

    public void setWechatId(String wechatId) {
        this.wechatId = wechatId;
    }

    public void setSkypeId(String skypeId) {
        this.skypeId = skypeId;
    }

    public void setLineId(String lineId) {
        this.lineId = lineId;
    }

    public void setKakaoId(String kakaoId) {
        this.kakaoId = kakaoId;
    }

    /**
     * The user's message, or a post's text, decoded from Base64.
     */
    public String getComment() throws UnsupportedEncodingException {
        return AppSession.peekInstance().decodeBase64(comment);
    }

    public String getStatusMessage() throws UnsupportedEncodingException {
        return getComment();
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * "USER", or "AD" for an advertisement row.
     */
    public String getType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    /**
     * A post's own image, "" when it has none.
     */
    public String getImageFile() {
        return imageFile;
    }

    public String getThumbnail() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    /**
     * The image shown when a post has none: the poster's profile image.
     */
    public String getAltImageFile() {
        return profileUrl;
    }
}
