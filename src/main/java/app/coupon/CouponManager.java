/*
 * Fetches the three DAOs from the application database once, in the constructor, and always hands
 * out those same instances. The coupon repository is built lazily on first request. The DAO fields
 * are final, so their getters need no lock.
 */
package app.coupon;

import app.data.dao.MessageListDao;
import app.data.dao.MessageShowDao;
import app.data.dao.UserAnswerDao;
import jp.gartador.rakuen.omiseapp.OmiseAppApplication;
import jp.gartador.rakuen.omiseapp.data.database.OmiseAppDatabase;
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponListManager;
import jp.gartador.rakuen.omiseapp.data.repository.CouponRepository;

/**
 * アプリ全体で共有する依存オブジェクト (OmiseAppApplication.appContainer)
 * データベースが作成された後 (OmiseAppApplication.onCreate) に生成すること
 */
public class CouponManager {
    private final MessageListDao messageListDao;
    private final MessageShowDao messageShowDao;
    private final UserAnswerDao userAnswerDao;
    /**
     * Stays null until getSettingsRepository first runs, and is read and written only inside that
     * synchronized method.
     */
    private CouponRepository settingsRepository;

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

    /**
     * クーポン(v2)のリポジトリ。初回参照時にアプリのコンテキストで作成し、以後は同じものを返す
     */
    public synchronized CouponRepository getSettingsRepository() {
        // Because the method is synchronized, the null check and the creation happen as one step,
        // so two threads calling at once still share a single repository.
        if (settingsRepository == null) {
            settingsRepository = new CouponRepository(new CouponListManager(OmiseAppApplication.Companion.getAppContext()));
        }
        return settingsRepository;
    }
}
