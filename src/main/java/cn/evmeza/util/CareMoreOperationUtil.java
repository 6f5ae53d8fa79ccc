/*
 * Shows a share dialog titled with the care-share string, with entries taken from an array
 * resource. The listener gets the tapped entry's position, counted from 0, and AlertDialog closes
 * the list once an entry is tapped.
 */
package cn.evmeza.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.allrun.android.widget.WaitingView;
import cn.evmeza.R;
import cn.evmeza.model.CareCampusActivity;

public class CareMoreOperationUtil {

	public static void showMoreOperationDialog(final Context context,
			WaitingView waitingView, final CareCampusActivity careCampusActivity) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.care_share);
		DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					break;
				case 1:
					break;
				case 2:
					break;
				}
			}
		};
		b.setItems(R.array.array_care_share, lis);
		b.create().show();
	}

}
