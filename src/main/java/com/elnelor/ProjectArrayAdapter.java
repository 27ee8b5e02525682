package com.elnelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnelor.views.ForeverFocusedTextView;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Адаптер, показывающий передачи.
 *
 */
public class ProjectArrayAdapter extends ArrayAdapter<Project>{
    
    private Context context;
    private ArrayList<Project> items;
    private ImageThreadLoader imageLoader = new ImageThreadLoader();
    private static final String tag = "ProjectArrayAdapter";
    
    /**
     * Конструктор, вызывает конструктор родительского класса.
     * @param ctx - контекст приложения.
     * @param textViewResourceId id ресурса.
     * @param objects массив данных.
     * */
    public ProjectArrayAdapter(Context ctx, int textViewResourceId,
    		ArrayList<Project> objects) {
            super(ctx, textViewResourceId, objects);
            // Same list the superclass holds; getItem reads it directly.
            this.items = objects;
            this.context = ctx;
    }
    
    /**
     * Получить передачу.
     * @param position позиция передачи в массиве.
     * @return элемент массива.
     * */
    public Project getItem(int position) {
            return items.get(position);
    }
    
    /**
     * Функция, возвращающая view связанный с адаптером.
     * @param position позиция передачи в массиве.
     * @param convertView предыдущий view.
     * @param parent родительский view.
     * @return View передачи для отображения.
     * */
    public View getView(int position, View convertView, final ViewGroup parent) {
            // A recycled row already carries its holder in its tag. Only new rows are inflated and
            // have their views looked up.
            View row = convertView;
            ProjectViewHolder holder;
            
            // осуществляем кэширование холдеров
            // пытаемся взять холдер и сделать из него ViewBundle
            // если все перечисленное выше получается, то холдер будет использоваться заново,
            // если нет, то создается новый и делается View
            if(row == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.project_list_item, parent, false);
                    TextView title = (TextView) row.findViewById(R.id.title);
                    TextView episodes = (TextView) row.findViewById(R.id.episodes);
                    ForeverFocusedTextView desc = (ForeverFocusedTextView) row.findViewById(R.id.description);
                    ImageView image = (ImageView) row.findViewById(R.id.icon);
                    holder = new ProjectViewHolder(title, episodes, desc, image);
                    row.setTag(holder);
            }
            else {
                    holder = (ProjectViewHolder)row.getTag();
            }

                
            // берем текущий елемент
            Project p = getItem(position);
            
            // инициализируем
            holder.title.setText(p.title);
            holder.episodes.setText("Количество серий: " + p.episodes);
            holder.description.setText(p.description);
            // The tag must be set to this row's URL before loading, because the callback finds its
            // target by tag. A late bitmap for a row since reused for another project then finds
            // no match and is dropped.
            holder.image.setTag(p.thumbnail);
            
            holder.description.setSelected(true);

            // по умолчанию ставится иконка
            Bitmap remoteBitmap = null;
            // Reset to the default icon first so a recycled row does not show the previous
            // project's picture while loading.
            holder.image.setImageResource(R.drawable.icon);
            try {
                // и пытаемся подгрузить изображение с веба
                remoteBitmap = imageLoader.loadImage(p.thumbnail,
                                new ImageThreadLoader.ImageLoadedListener() {
                                @Override
                                public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                                    ImageView iv = (ImageView)parent.findViewWithTag(imageUrl);
                                    // Null when no visible row under parent still carries this
                                    // URL.
                                    if(iv != null) {
                                            iv.setImageBitmap(imageBitmap);
                                    }
                                }
                });
            } catch (MalformedURLException mue) {
                    // A bad URL only logs, and the row keeps the default icon.
                    Log.e(tag, "Bad remote image URL: " + p.thumbnail, mue);
            }

            // если загрузили, то устанавливаем у холдера
            if(remoteBitmap != null) {
                    holder.image.setImageBitmap(remoteBitmap);
            }
            
            return row;
    }
    /**
     * Вспомогательный класс для кэширования полей списка.
     */
    public static final class ProjectViewHolder {
            /**
             * Заголовок view.
             */
            public final TextView title;

            /**
             * Соседней с заголовком view для показа количества серий.
             */
            public final TextView episodes;
            
            /**
             * Описание view.
             */
            public final ForeverFocusedTextView description;
            
            /**
             * Иконка view.
             */
            public final ImageView image;
            
            /**
             * Конструктор холдера, хранящего поля записи списка.
             * @param title - view заголовка.
             * @param episodes - view количество серий.
             * @param description - view описания.
             * @param image - view картинки.
             */
            public ProjectViewHolder(TextView title, TextView episodes, ForeverFocusedTextView description, 
            		ImageView image) {
                    this.title = title;
                    this.episodes = episodes;
                    this.image = image;
                    this.description = description;
            }
    }
}
