/*
 * Talks to remote SQL servers over JDBC. initDb connects to the common database URL held in
 * preferences, reads this company's row, and saves a derived company database URL and table name
 * back into preferences. insertDb then connects to that saved URL and inserts one 19-column record
 * into that saved table, so initDb must have succeeded once before insertDb has a target. Each
 * call opens a fresh connection into the shared conn field and closes it in finally. StrictMode is
 * relaxed so the network work runs on the calling thread.
 */
package com.dalverio.afm.United.component;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.preference.PreferenceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SvrDB {
    private Context context;
    //db 커넥터
    private Connection conn;

    private final String TAG = this.getClass().getSimpleName();
    public SvrDB(Context context) {
        this.context = context;
    }

    //db 접속/////////////////////////////////////////////////////////////////////////
    private boolean tryConnect(boolean showToast, String url) {
        try {
            // A permit-all policy stops StrictMode from rejecting network I/O on the calling
            // thread, which on the main thread would otherwise raise NetworkOnMainThreadException.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Cleared first so a failed attempt does not leave an earlier connection in conn.
            conn = null;
            // DB 연결 객체 생성
            ConnectionDB db = new ConnectionDB();
            conn = db.getConnection(url);

            if (conn == null) {
                if(showToast) Toast.makeText(context, "Server Connection Fail.", Toast.LENGTH_LONG).show();
                // For a null connection, the reason comes from ConnectionDB's last error message.
                Log.d(TAG, db.getLastErrMsg());
                return false;
            } else if (conn.isClosed()) {
                if(showToast) Toast.makeText(context, "Server Connection Fail.", Toast.LENGTH_LONG).show();
                Log.d(TAG, "DataBase 연결 실패.");
                return false;
            } else {
                if(showToast) Toast.makeText(context, "Server Connection Complete.", Toast.LENGTH_LONG).show();
                Log.d(TAG, "DataBase 연결에 성공했습니다.");
                return true;
            }
        } catch (SQLException e) {
            if(showToast) Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    //db 접속 종료 (its statements and result sets close with it)
    private void closeConnection() {
        try {
            conn.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

/*====================================================
  AFM DataBase
====================================================*/
    public void initDb(){
        // Only the first row of the company table is used; if there is no row, the saved settings
        // stay unchanged.
        Preference setting = PreferenceManager.getInstance(context).getSetting();
        if(tryConnect(true, setting.common_dburl)){
            try {
                Statement stmt = conn.createStatement();
                ResultSet rs  = stmt.executeQuery("select * from tb_company_" + setting.company_code); //해당 쿼리문 실행시 ResultSet으로  반환
                if(rs.next()){
                    // With ip "host", id "db1" and pw "pw", this builds
                    // "host/db1;user=db1;password=pw;", which insertDb later passes to tryConnect.
                    setting.dburl = rs.getString("col_company_db_ip") + "/" + rs.getString("col_company_db_id") + ";" + "user=" + rs.getString("col_company_db_id") + ";password=" + rs.getString("col_company_db_pw") + ";";
                    setting.table = rs.getString("col_company_tb_name");
                    PreferenceManager.getInstance(context).saveSetting(setting);
                    Log.d(TAG, "table : " + setting.table);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                // This toast is shown on query failure even though connection toasts were
                // requested separately.
                Toast.makeText(context, "Server Connection Fail.", Toast.LENGTH_LONG).show();
            } finally {
                closeConnection();
            }
        }
    }
    public void insertDb(String company_no, String phone_no, String alchol, byte[] afm_picture, String afm_latitude, String afm_longitude, String afm_address1, String afm_address2, String afm_address3, String afm_detail, String afm_date, String afm_result){
        Preference setting = PreferenceManager.getInstance(context).getSetting();

        // setting.phone must be non-null here and at parameter 3, or the call throws before any
        // connection is made.
        Log.d(TAG, "phone_length : " + String.valueOf(setting.phone.length()));
        // Connection failure is silent here (no toast), but a failed insert still shows a toast
        // below.
        if(tryConnect(false, setting.dburl)){
            try {
                PreparedStatement pstmt = null;
                // The 19 placeholders bind by position to the table's column order, so the values
                // below must stay in that order.
                pstmt = conn.prepareStatement("INSERT INTO " + setting.table + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                pstmt.setString(1, company_no);
                pstmt.setString(2, "1");
                // Column 3 holds the length of the saved phone string as text, for example "11"
                // for an 11-character number.
                pstmt.setString(3, String.valueOf(setting.phone.length()));
                pstmt.setString(4, setting.phone);
                if(!phone_no.equals("")){
                    pstmt.setString(5, phone_no);
                    pstmt.setString(6, alchol);
                    pstmt.setBytes(7, afm_picture);
                }else{
                    pstmt.setString(5, phone_no);
                    pstmt.setString(6, alchol);
                    pstmt.setBytes(7, afm_picture);
                }
                pstmt.setString(8, afm_latitude);
                pstmt.setString(9, "N");
                pstmt.setString(10, afm_longitude);
                pstmt.setString(11, "");
                pstmt.setString(12, afm_address2);
                pstmt.setString(13, "");
                pstmt.setString(14, afm_detail);
                pstmt.setString(15, afm_date);
                pstmt.setString(16, afm_result);
                pstmt.setString(17, "");
                pstmt.setString(18, "");
                pstmt.setString(19, "");
                pstmt.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
                Toast.makeText(context, "Server Save Fail.", Toast.LENGTH_LONG).show();
            } finally {
                closeConnection();
            }
        }
    }
}
