/*
 * Sets up the game's single Android screen. On creation it gives Seq the application context,
 * binds and initializes GameExtManager, then builds ActivityManager and IAPManager, hands both to
 * a ContentView, and shows a privacy-policy dialog. The lifecycle callbacks pass each event on to
 * ContentView, the MainApplication object, ActivityManager and GameExtManager's channel extension
 * fragment. Back-key presses go through a two-press timing check before reaching
 * Elysium.onKeyDown.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.moogle.gameworks_payment_java.Elysium;
import com.zenbevio.hg.r;

import go.Seq;

public class MainActivity extends Activity {

    private ContentView contentView;
    private ActivityManager activityManager;
    private IAPManager iapManager;
    // Tenjin
    private final String TenjinAPIKey = "YOUR_TENJIN_API_KEY";

    public MainActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // r.r receives the activity before super.onCreate runs.
        r.r(this);
        super.onCreate(savedInstanceState);
        
        // Seq gets the application context before any SDK or view setup.
        Seq.setContext(getApplicationContext());
        /* sdk init  begin */
        GameExtManager.bindActivity(this);
        // The activity must be bound before initialize is called. Every lifecycle method below
        // reads the channel extension fragment from this same instance.
        GameExtManager.getInstance().initialize();

        /* sdk init  end */
        activityManager = new ActivityManager(this, TenjinAPIKey);
        iapManager = new IAPManager(this);
        // ContentView takes both managers in its constructor, so they must be built before it.
        contentView = new ContentView(this, activityManager, iapManager);
        setContentView(contentView);

            // The dialog appears on every onCreate, including when the activity is recreated. Its
            // only button dismisses it, and nothing records that it was seen.
            new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle("信息")
                    .setMessage("联系我们\nsupport@studio.example\n\n隐私政策\n\n示例工作室尊重并保护所有使用服务用户的个人隐私权。为了给您提供更准确、更有个性化的服务，示例工作室会按照本隐私权政策的规定使用和披露您的个人信息。但示例工作室将以高度的勤勉、审慎义务对待这些信息。除本隐私权政策另有规定外，在未征得您事先许可的情况下，示例工作室不会将这些信息对外披露或向第三方提供。示例工作室会不时更新本隐私权政策。 您在同意示例工作室服务使用协议之时，即视为您已经同意本隐私权政策全部内容。本隐私权政策属于示例工作室服务使用协议不可分割的一部分。\n\n1. 适用范围\n\na) 在您注册示例工作室帐号时，您根据示例工作室要求提供的个人注册信息；\n\nb) 在您使用示例工作室网络服务，或访问示例工作室平台网页时，示例工作室自动接收并记录的您的浏览器和计算机上的信息，包括但不限于您的IP地址、浏览器的类型、使用的语言、访问日期和时间、软硬件特征信息及您需求的网页记录等数据；\n\nc) 示例工作室通过合法途径从商业伙伴处取得的用户个人数据。\n\n您了解并同意，以下信息不适用本隐私权政策：\n\na) 您在使用示例工作室平台提供的搜索服务时输入的关键字信息；\n\nb) 示例工作室收集到的您在示例工作室发布的有关信息数据，包括但不限于参与活动、成交信息及评价详情；\n\nc) 违反法律规定或违反示例工作室规则行为及示例工作室已对您采取的措施。\n\n2. 可能收集的信息\n\n我们在提供服务时，可能会收集、储存和使用下列与您有关的信息。如果您不提供相关信息，可能无法享受我们提供的某些服务，或者无法达到相关服务拟达到的效果。\n我方在产品中（包括网站，游戏与移动应用APP）不会提收集任何敏感个人信息或机密信息。\n\n我们获取的信息：\n\na) 设备或软件信息，我方会获取您的使用设备所提供的配置信息、您的IP地址和移动设备所用的版本和完全匿名的设备识别码；\n\nb) 有关您曾使用我方产品的软件信息以及使用时长。\n\nc) 您使用我们的产品（包括网站，游戏与移动应用APP）并在其中产生的内购买付费信息元数据，包括商品信息如商品名称、商品价格、订单信息和设备类型等。\n\nd) 位置信息，您开启设备定位功能并使用基于位置提供的相关服务时，我们的产品中（包括游戏与移动应用APP）的广告等服务可能会收集您的地理位置。\n\ne) 相册权限，用于自动截图保存至您的设备的相册上。\n\n3. 信息使用\n\na)我们可能会在为您服务的过程中将收集的信息用于如下用途：\n\n　　　用于确保产品（包括网站，游戏与移动应用APP）和服务的安全性；\n　　　用于我们的产品（包括网站，游戏与移动应用APP）内购买的统计与客户服务；\n　　　向您提供并展示广告内容；\n\nb) 示例工作室不会向任何无关第三方提供、出售、出租、分享或交易您的个人信息，除非事先得到您的许可，或该第三方和示例工作室（含示例工作室关联公司）单独或共同为您提供服务，且在该服务结束后，其将被禁止访问包括其以前能够访问的所有这些资料。\n\nc) 示例工作室亦不允许任何第三方以任何手段收集、编辑、出售或者无偿传播您的个人信息。任何示例工作室平台用户如从事上述活动，一经发现，示例工作室有权立即终止与该用户的服务协议。\n\nd) 为服务用户的目的，示例工作室可能通过使用您的个人信息，向您提供您感兴趣的信息，包括但不限于向您发出产品和服务信息，或者与示例工作室合作伙伴共享信息以便他们向您发送有关其产品和服务的信息（后者需要您的事先同意）。\n\n4. 信息披露\n\n在如下情况下，示例工作室将依据您的个人意愿或法律的规定全部或部分的披露您的个人信息：\n\na) 经您事先同意，向第三方披露；\n\nb) 为提供您所要求的产品和服务，而必须和第三方分享您的个人信息；\n\nc) 根据法律的有关规定，或者行政或司法机构的要求，向第三方或者行政、司法机构披露；\n\nd) 如您出现违反中国有关法律、法规或者示例工作室服务协议或相关规则的情况，需要向第三方披露；\n\ne) 如您是适格的知识产权投诉人并已提起投诉，应被投诉人要求，向被投诉人披露，以便双方处理可能的权利纠纷；\n\nf) 在示例工作室平台上创建的某一交易中，如交易任何一方履行或部分履行了交易义务并提出信息披露请求的，示例工作室有权决定向该用户提供其交易对方的联络方式等必要信息，以促成交易的完成或纠纷的解决。\n\ng) 其它示例工作室根据法律、法规或者网站政策认为合适的披露。\n\n5. 信息存储和交换\n\n示例工作室收集的有关您的信息和资料将保存在示例工作室及（或）其关联公司的服务器上，这些信息和资料可能传送至您所在国家、地区或示例工作室收集信息和资料所在地的境外并在境外被访问、存储和展示。\n\n6. Cookie的使用\n\na) 在您未拒绝接受cookies的情况下，示例工作室会在您的计算机上设定或取用cookies，以便您能登录或使用依赖于cookies的示例工作室平台服务或功能。\n\n示例工作室使用cookies可为您提供更加周到的个性化服务，包括推广服务。 b) 您有权选择接受或拒绝接受cookies。您可以通过修改浏览器设置的方式拒绝接受cookies。但如果您选择拒绝接受cookies，则您可能无法登录或使用依赖于cookies的示例工作室网络服务或功能。\n\nc) 通过示例工作室所设cookies所取得的有关信息，将适用本政策。\n\n7. 信息安全\n\na) 示例工作室帐号均有安全保护功能，请妥善保管您的用户名及密码信息。示例工作室将通过对用户密码进行加密等安全措施确保您的信息不丢失，不被滥用和变造。尽管有前述安全措施，但同时也请您注意在信息网络上不存在“完善的安全措施”。\n\nb) 在使用示例工作室网络服务进行网上交易时，您不可避免的要向交易对方或潜在的交易对方披露自己的个人信息，如联络方式或者邮政地址。请您妥善保护自己的个人信息，仅在必要的情形下向他人提供。如您发现自己的个人信息泄密，尤其是示例工作室用户名及密码发生泄露，请您立即联络示例工作室客服，以便示例工作室采取相应措施。")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }

    @Override
    public void onBackPressed() {
        // Back presses delivered through onBackPressed go to the content view instead of the
        // default finish.
        contentView.pressBackKey();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityManager.resume();
        // The cast requires the manifest's application class to be MainApplication; otherwise it
        // throws ClassCastException.
        MainApplication appState = (MainApplication) getApplicationContext();
        appState.Resume();
        contentView.onResume();
            GameExtManager.getInstance().getChannelExtensionFragment().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApplication appState = (MainApplication) getApplicationContext();
        // This pairs with appState.Resume in onResume, so the application object sees each
        // foreground and background switch.
        appState.Pause();
        contentView.onPause();

            GameExtManager.getInstance().getChannelExtensionFragment().onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        contentView.onStart();
            GameExtManager.getInstance().getChannelExtensionFragment().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
            GameExtManager.getInstance().getChannelExtensionFragment().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // IAPManager is released here, matching its creation in onCreate.
        iapManager.destroy();
            GameExtManager.getInstance().getChannelExtensionFragment().onDestory();
    }

    /**
     * Time of the last hint toast, in milliseconds. Its starting value of 0 means the first back
     * press always shows the hint.
     */
    private long mExitTime = 0;

    // First back press shows a hint; a second one within 2 seconds exits.
    private void ForceExit(int keyCode, KeyEvent event) {
        // Example: a press at t=10000 shows the toast and sets mExitTime to 10000. A press at
        // 11500 gives a gap of 1500, which is not above 2000, so it goes to Elysium. A press at
        // 12500 gives 2500 and shows the toast again. A gap of exactly 2000 counts as a second
        // press.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出键离开游戏", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            // mExitTime is not reset here, so another press within the same window also goes to
            // Elysium.
            Elysium.onKeyDown(keyCode, event);

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of the back key (repeat count 0) reaches ForceExit. Returning
        // true consumes it, so super.onKeyDown skips its default back handling. Repeats from a
        // held key fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.ForceExit(keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
