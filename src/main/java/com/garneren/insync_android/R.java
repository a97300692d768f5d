package com.garneren.insync_android;

/**
 * Wrapper class for all the resources available to this
 * application
 *
 */
public final class R {
    public static final class anim {
        public static final int disappear=0x7f040000;
        public static final int grow_from_bottom=0x7f040001;
        public static final int grow_from_bottomleft_to_topright=0x7f040002;
        public static final int grow_from_bottomright_to_topleft=0x7f040003;
        public static final int grow_from_top=0x7f040004;
        public static final int grow_from_topleft_to_bottomright=0x7f040005;
        public static final int grow_from_topright_to_bottomleft=0x7f040006;
        public static final int pump_bottom=0x7f040007;
        public static final int pump_top=0x7f040008;
        public static final int rail=0x7f040009;
        public static final int shrink_from_bottom=0x7f04000a;
        public static final int shrink_from_bottomleft_to_topright=0x7f04000b;
        public static final int shrink_from_bottomright_to_topleft=0x7f04000c;
        public static final int shrink_from_top=0x7f04000d;
        public static final int shrink_from_topleft_to_bottomright=0x7f04000e;
        public static final int shrink_from_topright_to_bottomleft=0x7f04000f;
    }
    public static final class attr {
    }
    public static final class color {
        /** album name text color
         */
        public static final int album_name=0x7f070004;
        /** album title text color
         */
        public static final int album_title=0x7f070005;
        /**	black color
         */
        public static final int black=0x7f070002;
        /** orange color
         */
        public static final int orange=0x7f070003;
        /** sky blue color
         */
        public static final int sky_blue=0x7f070006;
        /** grey color
         */
        public static final int grey=0x7f07000b;
        /** grid background color
         */
        public static final int grid_background=0x7f070008;
        /** no colour 
         */
        public static final int transparent=0x7f070000;
        /** select an album background color
         */
        public static final int select_an_album_bckg=0x7f070009;
        /** white color
         */
        public static final int white=0x7f070001;
        /** green color
         */
        public static final int green=0x7f07000c;
        /** translucent black
         */
        public static final int translucent_black=0x7f07000d;
        /** title name text color
         */
        public static final int title_name=0x7f070007;
        /** row selector color
         */
        public static final int row_selector_color=0x7f07000a;
    }
    public static final class drawable {
        /** action item button background
         */
        public static final int action_item_btn=0x7f020000;
        /** action item selected background
         */
        public static final int action_item_selected=0x7f020001;
        /** add folder button icon
         */
        public static final int add_folder=0x7f020002;
        /** launcher icon
         */
        public static final int app_launcher=0x7f020003;
        /** album list arrow icon
         */
        public static final int arrow_album_list=0x7f020004;
        public static final int arrow_down=0x7f020005;
        public static final int arrow_up=0x7f020006;
        /** back key - up arrow left
         */
        public static final int back_icon=0x7f020007;
        /** background icon for buttons
         */
        public static final int btn_icon=0x7f020008;
        /** button frame background
         */
        public static final int button_frame=0x7f020009;
        /** cancel download option in file options dialog
         */
        public static final int cancel_download=0x7f02000a;
        /** cancel upload option in file options dialog
         */
        public static final int cancel_upload=0x7f02000b;
        /** checked file background - opacity
         */
        public static final int checked_file=0x7f02000c;
        /** copy link option in file options dialog
         */
        public static final int copy_link=0x7f02000d;
        /** default offline thumb
         */
        public static final int default_thumb=0x7f02000e;
        /** default user image in settings
         */
        public static final int default_user=0x7f02000f;
        /** delete file option in file options dialog
         */
        public static final int delete=0x7f020010;
        /** delete offline file option in file options dialog
         */
        public static final int delete_offline=0x7f020011;
        /** dialog background
         */
        public static final int dialog_shape=0x7f020012;
        /** new directory view top bar bg
         */
        public static final int dir_view_bar_2_bg=0x7f020013;
        /** x button on new top bar
         */
        public static final int dir_view_bar_2_x_button=0x7f020014;
        /** create folder button for directory view
         */
        public static final int dir_view_create_folder=0x7f020015;
        /** doc button for directory view
         */
        public static final int dir_view_doc_button=0x7f020016;
        /** doc button over for directory view
         */
        public static final int dir_view_doc_button_over=0x7f020017;
        /** done button for directory view on editing
         */
        public static final int dir_view_done_button=0x7f020018;
        /** edit button for directory view on selecting
         */
        public static final int dir_view_edit_button=0x7f020019;
        /** plus button for directory view
         */
        public static final int dir_view_plus_button=0x7f02001a;
        /** search button for directory view
         */
        public static final int dir_view_search_button=0x7f02001b;
        /** top bar bg
         */
        public static final int dir_view_top_bar=0x7f02001c;
        /** directory view top bar separator
         */
        public static final int dir_view_top_bar_separator=0x7f02001d;
        /** divider along the sharedusers list
         */
        public static final int divider=0x7f02001e;
        /** divider for album list items
         */
        public static final int divider_album_list=0x7f02001f;
        /** drawing file type icon
         */
        public static final int drawing_1=0x7f020020;
        /** dropdown button for directory view multiple select
         */
        public static final int dropdown_white=0x7f020021;
        /** edit button icon in shared link settings
         */
        public static final int edit_icon=0x7f020022;
        /** edit on google docs option in file options dialog
         */
        public static final int edit_on_gdocs=0x7f020023;
        /** excel file type icon
         */
        public static final int excel_1=0x7f020024;
        /** export to sdcard option in file options dialog
         */
        public static final int export_to_sd=0x7f020025;
        /** feed tab icon
         */
        public static final int feed_tab=0x7f020026;
        /** files tab icon
         */
        public static final int file_tab=0x7f020027;
        /** google docs document file type icon
         */
        public static final int gdocs_document=0x7f020028;
        /** google docs drawing file type icon
         */
        public static final int gdocs_drawing=0x7f020029;
        /** google docs pdf file type icon
         */
        public static final int gdocs_pdf=0x7f02002a;
        /** google docs presentation file type icon
         */
        public static final int gdocs_presentation=0x7f02002b;
        /** google docs spreadsheet file type icon
         */
        public static final int gdocs_spreadsheet=0x7f02002c;
        /** generic document file type icon
         */
        public static final int generic_document=0x7f02002d;
        /** generic folder file type icon
         */
        public static final int generic_folder=0x7f02002e;
        /** generic music file type icon
         */
        public static final int generic_music=0x7f02002f;
        /** generic picture file type icon
         */
        public static final int generic_picture=0x7f020030;
        /** generic presentation file type icon
         */
        public static final int generic_presentation=0x7f020031;
        /** generic spreadsheet file type icon
         */
        public static final int generic_spreadsheet=0x7f020032;
        /** generic word file type icon
         */
        public static final int generic_word=0x7f020033;
        public static final int ic_accept=0x7f020034;
        public static final int ic_add=0x7f020035;
        public static final int ic_file_audio=0x7f020036;
        public static final int ic_file_document=0x7f020037;
        public static final int ic_file_drawing=0x7f020038;
        public static final int ic_file_excel=0x7f020039;
        public static final int ic_file_folder=0x7f02003a;
        public static final int ic_file_generic=0x7f02003b;
        public static final int ic_file_image=0x7f02003c;
        public static final int ic_file_pdf=0x7f02003d;
        public static final int ic_file_powerpoint=0x7f02003e;
        public static final int ic_file_presentation=0x7f02003f;
        public static final int ic_file_shared_folder=0x7f020040;
        public static final int ic_file_spreadsheet=0x7f020041;
        public static final int ic_file_video=0x7f020042;
        public static final int ic_file_word=0x7f020043;
        public static final int ic_launcher=0x7f020044;
        public static final int ic_list_more=0x7f020045;
        public static final int ic_list_more_selected=0x7f020046;
        public static final int ic_main_file=0x7f020047;
        public static final int ic_main_offline=0x7f020048;
        public static final int ic_main_upload=0x7f020049;
        public static final int ic_pulltorefresh_arrow=0x7f02004a;
        public static final int ic_up=0x7f02004b;
        public static final int icon=0x7f02004c;
        public static final int icon_camera=0x7f02004d;
        public static final int icon_delete=0x7f02004e;
        public static final int icon_facebook=0x7f02004f;
        public static final int icon_flickr=0x7f020050;
        public static final int icon_instagram=0x7f020051;
        public static final int icon_mail=0x7f020052;
        public static final int icon_picasa=0x7f020053;
        public static final int img_dotdot=0x7f020054;
        public static final int insync_logo=0x7f020055;
        public static final int insync_logotype=0x7f020056;
        public static final int keyline=0x7f020057;
        public static final int link_icon=0x7f020058;
        public static final int lowerbar_tile=0x7f020059;
        public static final int menu_bar_files_button=0x7f02005a;
        public static final int menu_bar_offline_button=0x7f02005b;
        public static final int menu_bar_settings_button=0x7f02005c;
        public static final int menu_bar_upload_button=0x7f02005d;
        public static final int menu_cancel=0x7f02005e;
        public static final int menu_down_arrow=0x7f02005f;
        public static final int menu_eraser=0x7f020060;
        public static final int menu_info=0x7f020061;
        public static final int menu_marker=0x7f020062;
        public static final int menu_ok=0x7f020063;
        public static final int menu_search=0x7f020064;
        public static final int menu_up_arrow=0x7f020065;
        public static final int menuitem_checkbox_on=0x7f020066;
        public static final int navbar_divider=0x7f020067;
        public static final int navbar_tile=0x7f020068;
        public static final int new_upload=0x7f020069;
        /** background for the progress bar in notification tray
         */
        public static final int notification_window=0x7f02006a;
        /** offline overlay image
         */
        public static final int offline_overlay_medium=0x7f02006b;
        /** offline tab icon
         */
        public static final int offline_tab=0x7f02006c;
        /** open in option in file options dialog
         */
        public static final int open_in=0x7f02006d;
        /** selector drawable for photos in the photos select dialog
         */
        public static final int photo_selector=0x7f02006e;
        /** default thumb for file list items
         */
        public static final int placeholder=0x7f02006f;
        /** default image for image list items
         */
        public static final int placeholder_image_small=0x7f020070;
        /** popup menu background
         */
        public static final int popup=0x7f020071;
        /** powerpoint file type icon 1
         */
        public static final int powerpoint_1=0x7f020072;
        /** powerpoint file type icon 2
         */
        public static final int powerpoint_2=0x7f020073;
        /** progress bar for the notification tray progress bar
         */
        public static final int progress_bar=0x7f020074;
        /** rotation of the indeterminate progress bar
         */
        public static final int progress_bar_rotation=0x7f020075;
        /** background for the progress bar
         */
        public static final int progress_bar_window=0x7f020076;
        public static final int pull_to_refresh_header_background=0x7f020077;
        /** quick action menu arrow - down
         */
        public static final int quickaction_arrow_down=0x7f020078;
        /** quick action menu arrow - up
         */
        public static final int quickaction_arrow_up=0x7f020079;
        public static final int quickaction_bottom_frame=0x7f02007a;
        public static final int quickaction_slider_background=0x7f02007b;
        public static final int quickaction_slider_btn=0x7f02007c;
        public static final int quickaction_slider_btn_normal=0x7f02007d;
        public static final int quickaction_slider_btn_on=0x7f02007e;
        public static final int quickaction_slider_btn_pressed=0x7f02007f;
        public static final int quickaction_slider_btn_selected=0x7f020080;
        public static final int quickaction_slider_grip_left=0x7f020081;
        public static final int quickaction_slider_grip_right=0x7f020082;
        public static final int quickaction_top_frame=0x7f020083;
        /** drop shadow for the contrib view
         */
        public static final int quickcontact_drop_shadow=0x7f020084;
        /** radio button not selected
         */
        public static final int radiobutton=0x7f020085;
        /** radio button selected
         */
        public static final int radiobutton_clicked=0x7f020086;
        /** rename file option in file options dialog
         */
        public static final int rename=0x7f020087;
        public static final int rounded_corners_white=0x7f020088;
        /** background selector for the list item
         */
        public static final int row_selector=0x7f020089;
        /** save to offline option in file options dialog
         */
        public static final int save_to_offline=0x7f02008a;
        /** background for the search bar in the dir view search option
         */
        public static final int search_bg=0x7f02008b;
        /** search button for dir view search view
         */
        public static final int search_button=0x7f02008c;
        /** search button on dark background for the dir view search view
         */
        public static final int search_button_white=0x7f02008d;
        /** background for the search input view
         */
        public static final int search_input=0x7f02008e;
        /** dir view select all button image
         */
        public static final int select_all_button=0x7f02008f;
        /** send as attachment in file options dialog
         */
        public static final int send_as_attachment=0x7f020090;
        /** send as link in file options dialog
         */
        public static final int send_as_link=0x7f020091;
        /** services shape drawable
         */
        public static final int services_shape=0x7f020092;
        /** settings tab icon
         */
        public static final int settings_tab=0x7f020093;
        /** settings icon - shown when tapped
         */
        public static final int settings_tab_click=0x7f020094;
        /** round corners background
         */
        public static final int shape_black_white=0x7f020095;
        /** share icon in shared link settings
         */
        public static final int share=0x7f020096;
        /** share link button icon in shared link settings
         */
        public static final int share_icon=0x7f020097;
        /** shared folder icon
         */
        public static final int shared_folder=0x7f020098;
        /** sharedusers list icon
         */
        public static final int sharedusers_icon=0x7f020099;
        /** splash screen background
         */
        public static final int splash_bg=0x7f02009a;
        /** splash key icon
         */
        public static final int splash_btn=0x7f02009b;
        /** active splash button
         */
        public static final int splash_btn_active=0x7f02009c;
        /** inactive splash button
         */
        public static final int splash_btn_inactive=0x7f02009d;
        /** splash screen logo
         */
        public static final int splash_logo=0x7f02009e;
        /** divider for an action bar
         */
        public static final int splitaction_divider=0x7f02009f;
        /** stop search option in file options dialog
         */
        public static final int stop_search=0x7f0200a0;
        /** default black textfield background
         */
        public static final int textfield_default=0x7f0200a1;
        /** tick selected thumb for file list items
         */
        public static final int tick=0x7f0200a2;
        /** go back one level up option in file options dialog
         */
        public static final int up_one_level=0x7f0200a3;
        public static final int upload_icon=0x7f0200a4;
        /** upload tab icon
         */
        public static final int upload_tab=0x7f0200a5;
        /** word file type icon 1
         */
        public static final int word_1=0x7f0200a6;
        /** word file type icon 2
         */
        public static final int word_2=0x7f0200a7;
        public static final int file_tab_click=0x7f0200a8;
        public static final int offline_tab_click=0x7f0200a9;
        public static final int splash_insync_logo=0x7f0200aa;
        public static final int splash_login_button=0x7f0200ab;
        public static final int upload_tab_click=0x7f0200ac;
    }
    public static final class id {
        public static final int acl_delete_button=0x7f090005;
        public static final int acl_loading_img=0x7f090019;
        public static final int acl_loading_overlay=0x7f090018;
        public static final int acl_loading_text=0x7f09001a;
        public static final int action_button=0x7f090092;
        public static final int add_user_button=0x7f090014;
        public static final int add_user_grp=0x7f090012;
        public static final int add_users=0x7f090016;
        public static final int addconst=0x7f090017;
        public static final int album3_icon=0x7f09007e;
        public static final int album3_linear=0x7f09007d;
        public static final int album3_txt=0x7f09007f;
        public static final int albumList=0x7f09000c;
        public static final int album_cover=0x7f090008;
        public static final int all_photos_icon=0x7f090076;
        public static final int all_photos_linear=0x7f090075;
        public static final int arrow=0x7f09000a;
        public static final int arrow_down=0x7f09006c;
        public static final int arrow_up=0x7f09006b;
        public static final int back_to_search_bar=0x7f09002d;
        public static final int bottom_bar=0x7f090042;
        public static final int btnCancel=0x7f090066;
        public static final int btnOk=0x7f090065;
        public static final int btn_contrib_cancel=0x7f090020;
        public static final int btn_contrib_ok=0x7f09001f;
        public static final int btn_createAccount=0x7f090051;
        public static final int btn_upload_cancel=0x7f090044;
        public static final int btn_upload_ok=0x7f090043;
        public static final int buttons=0x7f090064;
        public static final int camera_shots_icon=0x7f090072;
        public static final int camera_shots_linear=0x7f090071;
        public static final int cancel_download_button=0x7f09004a;
        public static final int close_search_bar_button=0x7f090032;
        public static final int close_search_button_full=0x7f090031;
        public static final int current_search_text=0x7f090030;
        public static final int default_linear=0x7f090070;
        public static final int dialog_layout=0x7f090022;
        public static final int directory_title=0x7f090094;
        public static final int dirview_empty_text=0x7f09003e;
        public static final int dirview_loading_img=0x7f090040;
        public static final int dirview_loading_text=0x7f090041;
        public static final int divider2=0x7f09002b;
        public static final int divider3=0x7f090029;
        public static final int divider4=0x7f090011;
        public static final int divider_album3=0x7f09007c;
        public static final int divider_all_photos=0x7f090078;
        public static final int divider_camera=0x7f090074;
        public static final int download_progressBar=0x7f09004d;
        public static final int editable_label=0x7f090049;
        public static final int empty_view_layout=0x7f09000d;
        public static final int emptyfolder_overlay=0x7f09003c;
        public static final int extra_button=0x7f090053;
        public static final int fb_divider=0x7f090085;
        public static final int file_icon=0x7f09000f;
        public static final int file_name=0x7f090010;
        public static final int files_button=0x7f090055;
        public static final int files_button_full=0x7f090054;
        public static final int files_indicator=0x7f090056;
        public static final int flickr_divider=0x7f090089;
        public static final int gridView=0x7f090063;
        public static final int header=0x7f090024;
        public static final int icon=0x7f090000;
        public static final int icon_acl=0x7f090003;
        public static final int icon_fb=0x7f090083;
        public static final int icon_flickr=0x7f090087;
        public static final int icon_instagram=0x7f09008b;
        public static final int icon_layout=0x7f090047;
        public static final int icon_picasa=0x7f09008f;
        public static final int imageTick=0x7f090068;
        public static final int imageView1=0x7f090050;
        public static final int imageViewThumb=0x7f090067;
        public static final int included=0x7f090026;
        public static final int instagram_divider=0x7f09008d;
        public static final int iv_icon=0x7f090006;
        public static final int label=0x7f090001;
        public static final int label_name=0x7f090004;
        public static final int label_subname=0x7f090002;
        public static final int label_subname_right=0x7f09004c;
        public static final int last_photo_icon=0x7f09007a;
        public static final int last_photo_linear=0x7f090079;
        public static final int last_photo_txt=0x7f09007b;
        public static final int linearLayout1=0x7f09000e;
        public static final int linearLayout2=0x7f09001e;
        public static final int linearLayout3=0x7f090033;
        public static final int linearLayout4=0x7f090093;
        public static final int linearLayoutRoot=0x7f090060;
        public static final int linear_fb=0x7f090082;
        public static final int linear_flickr=0x7f090086;
        public static final int linear_instagram=0x7f09008a;
        public static final int linear_picasa=0x7f09008e;
        public static final int linearlayout_upload=0x7f090095;
        public static final int loadingPanel=0x7f09004b;
        public static final int loading_img=0x7f090098;
        public static final int loading_overlay=0x7f09003f;
        public static final int loading_text=0x7f090099;
        public static final int menu_bar=0x7f090052;
        public static final int more_button=0x7f09002c;
        public static final int morebutton_icon=0x7f090028;
        public static final int new_acl_email=0x7f09001d;
        public static final int new_acl_icon=0x7f09001c;
        public static final int new_acl_item=0x7f09001b;
        public static final int number_of_users=0x7f090015;
        public static final int offline_button=0x7f090058;
        public static final int offline_button_full=0x7f090057;
        public static final int offline_indicator=0x7f090059;
        public static final int offline_tag=0x7f090048;
        public static final int passcode=0x7f09005e;
        public static final int passcode_ok=0x7f09005f;
        public static final int picasa_divider=0x7f090091;
        public static final int preview_back_button=0x7f09009d;
        public static final int preview_back_button_full=0x7f09009c;
        public static final int preview_bottombar=0x7f0900a0;
        public static final int preview_title=0x7f09009e;
        public static final int preview_topbar=0x7f09009b;
        public static final int profile_pic=0x7f090025;
        public static final int progress_bar=0x7f090045;
        public static final int progressbar_loaded_photos=0x7f090046;
        public static final int relativeLayout1=0x7f090034;
        public static final int rellayout_adduser=0x7f090013;
        public static final int scroll=0x7f09006d;
        public static final int scroller=0x7f090069;
        public static final int search_back_button=0x7f09002f;
        public static final int search_back_button_full=0x7f09002e;
        public static final int search_button=0x7f090035;
        public static final int search_button_full=0x7f090027;
        public static final int search_button_icon=0x7f09002a;
        public static final int search_text=0x7f090036;
        public static final int select_folder_header=0x7f090039;
        public static final int select_folder_icon=0x7f09003a;
        public static final int select_folder_label=0x7f09003b;
        public static final int services_linear=0x7f090081;
        public static final int splashscreen=0x7f09005d;
        public static final int start_upload_button=0x7f090096;
        public static final int tap_overlay=0x7f090097;
        public static final int terms_button=0x7f09004f;
        public static final int textView1=0x7f090021;
        public static final int title=0x7f09000b;
        public static final int tracks=0x7f09006a;
        public static final int tv_title=0x7f090007;
        public static final int txt_album_name=0x7f090009;
        public static final int txt_all_photos=0x7f090077;
        public static final int txt_camera_shots=0x7f090073;
        public static final int txt_default_albums=0x7f09006f;
        public static final int txt_dialog_loaded_photos=0x7f090023;
        public static final int txt_facebook=0x7f090084;
        public static final int txt_flickr=0x7f090088;
        public static final int txt_instagram=0x7f09008c;
        public static final int txt_linear=0x7f090061;
        public static final int txt_picasa=0x7f090090;
        public static final int txt_select_album=0x7f09006e;
        public static final int txt_select_photos=0x7f090062;
        public static final int txt_user=0x7f090080;
        public static final int upload_button=0x7f09005b;
        public static final int upload_button_bar=0x7f09003d;
        public static final int upload_button_full=0x7f09005a;
        public static final int upload_indicator=0x7f09005c;
        public static final int version_name=0x7f09004e;
        public static final int webview=0x7f09009a;
        public static final int webview_progressbar=0x7f09009f;
        public static final int x_button=0x7f090038;
        public static final int x_button_group=0x7f090037;
        public static final int acl_action_button=0x7f0900a1;
        public static final int btn_search_server=0x7f0900a2;
        public static final int create_folder_button=0x7f0900a3;
        public static final int createfolderbutton_icon=0x7f0900a4;
        public static final int files_text=0x7f0900a5;
        public static final int insync_logo=0x7f0900a6;
        public static final int linearLayout5=0x7f0900a7;
        public static final int offline_text=0x7f0900a8;
        public static final int passcode_password=0x7f0900a9;
        public static final int pull_to_refresh_header=0x7f0900aa;
        public static final int pull_to_refresh_image=0x7f0900ab;
        public static final int pull_to_refresh_progress=0x7f0900ac;
        public static final int pull_to_refresh_text=0x7f0900ad;
        public static final int pull_to_refresh_updated_at=0x7f0900ae;
        public static final int rel_layout_upload_btn=0x7f0900af;
        public static final int search_results_label=0x7f0900b0;
        public static final int search_server_panel=0x7f0900b1;
        public static final int settings_button=0x7f0900b2;
        public static final int settings_button_full=0x7f0900b3;
        public static final int settings_text=0x7f0900b4;
        public static final int upload_text=0x7f0900b5;
    }
    public static final class layout {
        /** account item in accounts fragment
         */
        public static final int account_list_item=0x7f030000;
        /** acl dialog list item item
         */
        public static final int acl_dialog_list_item=0x7f030001;
        /** acl item
         */
        public static final int acl_list_item=0x7f030002;
        /** item for the action bar drop down menu
         */
        public static final int action_item=0x7f030003;
        public static final int action_item_horizontal=0x7f030004;
        public static final int action_item_vertical=0x7f030005;
        public static final int action_item_vertical_header=0x7f030006;
        /** album doc item
         */
        public static final int album_list_item=0x7f030007;
        /** the album docs linear layout
         */
        public static final int albums_activity=0x7f030008;
        /** contributor view
         */
        public static final int contributor_view=0x7f030009;
        public static final int default_app_view=0x7f03000a;
        /** dialog item getting the progress of loading photos from online
         */
        public static final int dialog_loaded_photos=0x7f03000b;
        /** the base view for directory view page
         */
        public static final int directory_view=0x7f03000c;
        /** view layout when list is empty in albums activity
         */
        public static final int empty_view_albums_layout=0x7f03000d;
        /** view layout when photos are empty in select photos fragment
         */
        public static final int empty_view_photos_layout=0x7f03000e;
        /** the directory view list item
         */
        public static final int file_list_item=0x7f03000f;
        /** folder selector options layout
         */
        public static final int folder_selector_view=0x7f030010;
        public static final int horiz_separator=0x7f030011;
        /** horizontal separator in the folder selector layout
         */
        public static final int hseparator=0x7f030012;
        /** about app
         */
        public static final int insync_about=0x7f030013;
        public static final int list_item=0x7f030014;
        /** main page
         */
        public static final int main=0x7f030015;
        /** menu bar
         */
        public static final int menu_bar=0x7f030016;
        /** passcode screen
         */
        public static final int passcode_screen=0x7f030017;
        /** the layout for the photos select dialog
         */
        public static final int photos_select=0x7f030018;
        public static final int photos_select_adapter=0x7f030019;
        public static final int popup_horizontal=0x7f03001a;
        /** pop up menu for files list
         */
        public static final int popup_vertical=0x7f03001b;
        /** quick action popup menu
         */
        public static final int quickaction=0x7f03001c;
        /** search results page
         */
        public static final int search_results=0x7f03001d;
        /** service layout
         */
        public static final int service_layout=0x7f03001e;
        /** setting item
         */
        public static final int setting_list_item=0x7f03001f;
        public static final int settings_item=0x7f030020;
        /** settings popup dialog
         */
        public static final int settings_page=0x7f030021;
        /** upload state call list header
         */
        public static final int upload_history_list_header=0x7f030022;
        /** upload state call list item
         */
        public static final int upload_history_list_item=0x7f030023;
        /** insync android file upload page - initial dialog
         */
        public static final int upload_page=0x7f030024;
        /** webview base layout
         */
        public static final int web_view=0x7f030025;
        public static final int directory_view_nopull=0x7f030026;
        public static final int passcode_layout=0x7f030027;
        public static final int pull_to_refresh_header=0x7f030028;
        public static final int splash=0x7f030029;
    }
    public static final class string {
        /** "albums"
         */
        public static final int albums=0x7f06000c;
        /** all photos album name
         */
        public static final int all_photos=0x7f06001a;
        /** application name
         */
        public static final int app_name=0x7f060000;
        /** camera photos album name
         */
        public static final int camera=0x7f060005;
        /** "camera shots"
         */
        public static final int camera_shots=0x7f060019;
        /** cancel dialog button caption
         */
        public static final int cancel=0x7f06000a;
        /** title for the device photos activity
         */
        public static final int device_photos=0x7f06000e;
        public static final int facebook=0x7f060001;
        /** flickr album name
         */
        public static final int flickr=0x7f060002;
        /** gallery
         */
        public static final int gallery=0x7f060010;
        /** error caption when error code exists for the http request
         */
        public static final int http_error=0x7f060009;
        /** error message when http clientprotocol exception occurs
         */
        public static final int http_exception=0x7f060008;
        /** instagram album name
         */
        public static final int instagram=0x7f060003;
        /** "last photo"
         */
        public static final int last_photo=0x7f06001b;
        /** "Loading albums..."
         */
        public static final int loading_albums=0x7f060012;
        /** "Loading photos..."
         */
        public static final int loading_photos=0x7f060013;
        /** no photos taken in camera
         */
        public static final int no_camera_photos=0x7f06001e;
        /** ok dialog button caption
         */
        public static final int ok=0x7f06000b;
        /** title for photos gallery option view
         */
        public static final int online_photos=0x7f060011;
        /** parsing exception message
         */
        public static final int parsing_exception=0x7f060007;
        /** passcode hint
         */
        public static final int passcode_hint=0x7f06001f;
        /** picasa album name
         */
        public static final int picasa=0x7f060004;
        /** photo stream album name
         */
        public static final int photo_stream=0x7f060006;
        /** search hint
         */
        public static final int search_hint=0x7f060021;
        /** "Select a photo"
         */
        public static final int select_a_photo=0x7f060014;
        /** "Select an album to load photos from"
         */
        public static final int select_an_album=0x7f060016;
        public static final int select_photos=0x7f060015;
        public static final int start_slide_chute=0x7f06000d;
        public static final int take_photos=0x7f06000f;
        /** default title
         */
        public static final int title_default=0x7f060017;
        /** title user
         */
        public static final int title_user=0x7f060018;
        /** toast message when there are no photos selected
         */
        public static final int toast_choose_photos=0x7f06001c;
        public static final int toast_feature_camera=0x7f06001d;
        /** wrong passcode entered
         */
        public static final int toast_wrong_passcode=0x7f060020;
        public static final int txt_default_app=0x7f060022;
        public static final int btn_create_txt=0x7f060023;
        public static final int btn_signin_text=0x7f060024;
        public static final int company_name=0x7f060025;
        public static final int files_title=0x7f060026;
        public static final int hello=0x7f060027;
        public static final int pull_to_refresh_pull_label=0x7f060028;
        public static final int pull_to_refresh_refreshing_label=0x7f060029;
        public static final int pull_to_refresh_release_label=0x7f06002a;
        public static final int pull_to_refresh_tap_label=0x7f06002b;
        public static final int txt_add=0x7f06002c;
        public static final int txt_adduser=0x7f06002d;
        public static final int txt_deleteuser=0x7f06002e;
        public static final int txt_users=0x7f06002f;
    }
    public static final class style {
        public static final int Animations=0x7f080007;
        public static final int Animations_PopDownMenu=0x7f080008;
        public static final int Animations_PopDownMenu_Center=0x7f08000b;
        public static final int Animations_PopDownMenu_Left=0x7f080009;
        public static final int Animations_PopDownMenu_Right=0x7f08000a;
        public static final int Animations_PopUpMenu=0x7f08000c;
        public static final int Animations_PopUpMenu_Center=0x7f08000f;
        public static final int Animations_PopUpMenu_Left=0x7f08000d;
        public static final int Animations_PopUpMenu_Right=0x7f08000e;
        public static final int defaultImage=0x7f080005;
        /** default text style
         */
        public static final int defaultText=0x7f080000;
        public static final int dividerLine=0x7f080006;
        /** title for thumbnail stuff
         */
        public static final int selectTitle=0x7f080004;
        /** style service list items
         */
        public static final int textServices=0x7f080002;
        /** action item text in action bar
         */
        public static final int textSmallCenter=0x7f080001;
        /** contrib ACL list items
         */
        public static final int textTitle=0x7f080003;
    }
    public static final class xml {
        public static final int settings_pref=0x7f050000;
    }
}
