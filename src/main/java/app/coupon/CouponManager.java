package app.coupon;

import app.data.dao.MessageListDao;
import app.data.dao.MessageShowDao;
import app.data.dao.UserAnswerDao;
import jp.gartador.rakuen.omiseapp.OmiseAppApplication;
import jp.gartador.rakuen.omiseapp.data.database.OmiseAppDatabase;

/**
 * アプリ全体で共有する依存オブジェクト (OmiseAppApplication.appContainer)
 * データベースが作成された後 (OmiseAppApplication.onCreate) に生成すること
 */
public class CouponManager {
    private final MessageListDao messageListDao;
    private final MessageShowDao messageShowDao;
    private final UserAnswerDao userAnswerDao;

    public CouponManager() {
        OmiseAppDatabase database = OmiseAppApplication.Companion.getDatabase();
        messageListDao = database.getMessageListDao();
        messageShowDao = database.getMessageShowDao();
        userAnswerDao = database.getUserAnswerDao();
    }

    public MessageListDao getMessageListDao() {
        return messageListDao;
    }

    public MessageShowDao getMessageShowDao() {
        return messageShowDao;
    }

    public UserAnswerDao getUserAnswerDao() {
        return userAnswerDao;
    }
}
