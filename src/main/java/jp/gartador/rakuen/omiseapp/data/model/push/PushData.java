package jp.gartador.rakuen.omiseapp.data.model.push;

/**
 * プッシュ通知のデータ部分
 */
public abstract class PushData {
}
