/*
 * Shows the report rules screen. The exit button records in the report_rule preference that the
 * rules were read, then opens the report menu in show mode and closes this screen; the back button
 * only closes it.
 */
package com.zensalia.wespeed.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalia.wespeed.R;
import com.cyteLin.notify.PrefsHelper;

public class _TrafficReportRuleActivity extends AppCompatActivity {

    public Button exitButton;
    public ImageButton backButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_trafficreportrule);

        exitButton=(Button)findViewById(R.id.activity_about_exitbtn);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes report_rule before leaving, so the flag is stored even though this screen
                // finishes at once.
                PrefsHelper.putBoolean(_TrafficReportRuleActivity.this, "report_rule", true);
                Intent intent=new Intent(_TrafficReportRuleActivity.this, _TrafficReport1Activity.class);
                // With show, the report menu's first tile opens the reward dialog instead of
                // starting a report.
                intent.putExtra("read", "show");
                // This screen closes at once, so the report menu's results (1031, 1032, 1035) go
                // to whoever started this screen for a result.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            }
        });
        // Uses the same layout id as the system settings back button, bound here to simply close
        // this screen.
        backButton=(ImageButton)findViewById(R.id.activity_sysset_theme_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
