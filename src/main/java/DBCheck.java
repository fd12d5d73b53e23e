/*
 * Opens feelClip.db in the working directory through the SQLite JDBC driver, then runs its checks
 * one after another on a single Statement, each query replacing the previous ResultSet. Every
 * failure, whether a bad integrity row, a thrown exception or a checksum mismatch, sets errorFlag.
 * Checksum mismatches also clear checksumOk, which only chooses the final message. The process
 * exit code reports the overall result.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.zip.Adler32;

/**
 * feelClip.db のチェック
 * DBのインテグリティチェック、F_access・BlockList・F_bookmark の３テーブルの読み込み、
 * および F_bookmark の URL・タイトルのチェックサムを確認する
 * 確認に失敗した場合は終了コード 1 で終了する
 */
public class DBCheck {
	public static void main(String args[]){
		String url = "jdbc:sqlite:feelClip.db";
		boolean errorFlag = false;
		// Stays true unless a stored URL or title sum disagrees, so the summary can tell checksum
		// failures apart from other errors.
		boolean checksumOk = true;
		System.out.print("【feelClip.db】 The check tool has started.\n-----");
		try{
			//ドライバの読み込み
			Class.forName("org.sqlite.JDBC");
			//データベースへの接続
			Connection con = DriverManager.getConnection(url);
			System.out.println("DB Checking...");
			//ステートメントの作成
			Statement stmt = con.createStatement() ;
			//インテグリティチェックの実行
			ResultSet rs = stmt.executeQuery("PRAGMA integrity_check") ;
			// 結果の取得
			while (rs.next()) {
				String value = rs.getString(1);
				System.out.println(value);
				// SQLite returns a single "ok" row for a clean database and one row per problem
				// otherwise, so any other text counts as an error.
				if(!value.equals("ok")) errorFlag=true;
			}
			//テーブル生存確認
			System.out.println("-----Confirming F_access table...");
			// Reading each named column makes a missing column raise SQLException, which the outer
			// catch turns into an error.
			rs = stmt.executeQuery("select * from  F_access") ;
			while (rs.next()) {
				long number = rs.getLong("number");
				String date = rs.getString("access_date");
				String title = rs.getString("title");
				String url_t = rs.getString("url");
			}
			System.out.println("-----Confirming BlockList table...");
			rs = stmt.executeQuery("select * from  BlockList") ;
			while (rs.next()) {
				long number = rs.getLong("number");
				String date0 = rs.getString("regist_date");
				String date1 = rs.getString("lastused_date");
				int priority = rs.getInt("priority");
				long use_count = rs.getLong("used_count");
				String url_t = rs.getString("url");
			}
			System.out.println("-----Confirming F_bookmark table (include checksums of URL and TITLE)...");
			// One checksum object serves every row; the reset before each update keeps one value
			// from carrying into the next.
			Adler32 addler = new Adler32();
			rs = stmt.executeQuery("select * from F_bookmark") ;
			while (rs.next()) {
				long number = rs.getLong("number");
				String title = rs.getString("u_title");
				String date = rs.getString("regist_date");
				int priority = rs.getInt("priority");
				String url_t = rs.getString("url");
				long title_addler = rs.getLong("title_sum");
				long url_addler = rs.getLong("url_sum");
				long time =  rs.getLong("time");
				// Zero-pads the row number to eight digits, for example 42 becomes "00000042".
				String numberText = String.format("%1$08d", number);
				long sum = 0;
				byte[] burl =  null;
				byte[] btit =  null;
				long addler_val_url = 0;
				long addler_val_title = 0;
				try{
					// A null url or title throws here, so that row is reported as "Exception",
					// flagged and skipped.
					burl = url_t.getBytes("UTF-8");
					btit = title.getBytes("UTF-8");
				}catch(Exception e){ System.out.println("Exception"); errorFlag = true; continue; }	
				//url
				addler.reset();
				addler.update(burl);
				sum = addler.getValue();
				addler_val_url = sum;
				//title
				addler.reset();
				addler.update(btit);
				sum = addler.getValue();
				addler_val_title = sum;
				// getValue gives the unsigned 32-bit Adler sum as a long, compared directly with
				// the stored long.
				if( url_addler != addler_val_url){
					System.out.println(numberText + " URL checksum NG.");
					checksumOk = false;
					errorFlag = true;
				}
				if( title_addler != addler_val_title){
					System.out.println(numberText + " Title checksum NG.");
					checksumOk = false;
					errorFlag = true;
				}
			}
			//入出力用リソース開放
			stmt.close();
		}catch (SQLException e){
			errorFlag = true;
			SQLException ex = e;
			// Walks the chain of linked SQLExceptions so every SQL state and message is printed.
			for (; ex != null; ex = ex.getNextException()) {
				System.err.printf("ERROR:%s: %s%n",ex.getSQLState(),ex.getMessage());
			}
		}catch (Exception e){
			System.out.println("ERROR:Exception：" + e);
			errorFlag = true;
		}
		// Exit code 1 marks any failure and 0 a clean run.
		if(errorFlag){
			if(checksumOk == false){
				System.out.println("\n!!!!! URL/TITLE, discovered checksum error(s).");
			}else{
				System.out.println("\n!!!!! erros(s).");
			}
			System.exit(1);
		}else{
			System.out.println("ok");
			System.exit(0);
		}
	}
}
