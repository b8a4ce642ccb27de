package jp.gartador.rakuen.omiseapp.data.model.push;

/**
 * プッシュ通知のメッセージ部分
 */
public abstract class PushMessage {
}
