package jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap;

/**
 * IMAPコマンド
 */
public enum IMAPCommand {
	/** 全メールを取得 */
	ALL(0),
	/** 未読メールを取得 */
	UNSEEN(1),
	/** 送信日から検索 */
	SENTON(2),
	/** 到着日から検索 */
	SINCE(3),
	/** 到着日を遡る日数 デフォルト1カ月 */
	DAY_FOR_SINCE(30);

	private final int imapCommandValue;

	IMAPCommand(int value) {
		imapCommandValue = value;
	}

	/** 値を取得 */
	public int getValue() {
		return imapCommandValue;
	}

	/**
	 * 値からEnumを返す
	 *
	 * @param value Enumに対応する値
	 * @return valueに対応するEnum
	 */
	public static IMAPCommand getEnum(int value) {
		// Returns null when no constant has the value. 30 maps to DAY_FOR_SINCE, which is a day
		// count, not a command.
		for (final IMAPCommand imapCommand : IMAPCommand.values()) {
			if (value == imapCommand.imapCommandValue) {
				return imapCommand;
			}
		}
		return null;
	}
}
