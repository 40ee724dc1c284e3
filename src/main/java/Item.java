/*
 * Represents a pickup or inventory item as a Sprite. Its kind selects both its frame in animation
 * 0 of set 25 and its entry in the name and description tables. count holds a stack that addCount
 * caps at 5. Every change goes through setCount, which reports it with CNM.notifyItemChanged, and
 * consume removes the item through CNM when the last one is used. save and load put kind and count
 * after the Sprite fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Item extends Sprite
{
    private int kind;
    private int count;

    /**
     * Both tables are indexed by kind and hold 30 entries each, so they must stay in the same
     * order, and getName throws for kinds outside 0 to 29.
     */
    public static final String[] itemNames = {
        "Fartuch doktora", "Czapka", "Pizza", "Zatruta pizza", "Trufla", "Kumkurka", "Bombajoint", "Bomboonik", "Flaszka", 
        "Klucz do izolatki nr 1", "Klucz do izolatki nr 3", "Klucz do izolatki nr 4", "Łom", "Karta magnetyczna", "Przepustka", "Denar",
        "Denar z dziurką", "Denar na sznurku!", "Sznurek", "Sekretny mieszek", "Bletka \"DIZZLA\"", "Trutka na szczury", "Rude futro Kumkura",
        "Notka 3", "Notka 2", "Notka 1",
        "Notes", 
        "Klucz", "Klucz", "Pusta flaszka"
    };
    
    public static final String[] itemDescriptions = {
        "Ha, mogę zostać salowym!", "Fajna ta czapka.", "Heh, teraz mógłbym \"nakarmić\" strażników...", "Małe fiku miku i mamy zatrutą pizzę...", 
        "O, trufla podłogowa!", "Toż to flaszeczka przedniej kumkurki!", "Małe fiku miku i mamy bombajointa...", "Bomboonik, pychota!", 
        "Podejrzana flaszka...", "Klucz do izolatki 1.", "Klucz do izolatki 3.", "Klucz do izolatki 4.", 
        "Łom? Nie wiem po co, ale może się przydać.", "O, karta magnetyczna...", "Przepustka na okaziciela...", "Znalazłem denara!", 
        "Znalazłem denara z dziurką!", "Małe fiku miku i mamy denara na sznurku...", "Znalazłem sznurek!", "Na krwawe ślepia wuja Pafnucego! \nToż to świeżutka Bombandzia!", 
        "Znalazłem dizzlę!", "Znalazłem trutkę na szczury!", "Futro kumkura? Tutaj?", "Jakieś papierzyska.", 
        "Jakieś papierzyska.", "Jakieś papierzyska.", "Chyba nikt się nie obrazi jak pożyczę ten notes...", "Kluczyk 1.", 
        "Klucz do lądowiska.", "Tak się składa, że mam przy sobie pustą flaszkę. Co się ma aparatura marnować ;-)"
    };

    public Item() {
    }

    public Item(int kind) {
        this(kind, 0, 0);
    }
    
    public Item(int kind, int tx, int ty) {
        // Example: 22 by 18 pixels become 234 by 192 units, since the division rounds down. The
        // position then puts the bottom on the bottom edge of row ty.
        setSize(22, 18);
        setHitbox(16, 1);
        setTile(tx, ty);
        setPosition(tx << 8, ((ty + 1) << 8) - height);
        spriteId = 20;
        animSet = 25;
        animIndex = 0;
        // The kind is also the frame number, so the art for each kind must sit at that frame
        // index.
        frame = kind;
        this.kind = kind;
        count = 1;
    }
    
    public final int getKind()
    {
        return kind;
    }
    
    public final String getName()
    {
        return itemNames[kind];
    }
    
    public final void drawAt(Graphics g, int cx, int cy) {
        // Draws the item unflipped and centred on cx,cy by subtracting half its 22 by 18 pixel
        // size.
        int frameIndex = CNM.animFrame(animSet, animIndex, frame);
        CNM.drawSprite(spriteId, g, frameIndex,
                         cx - 11, 
                         cy - 9);
    }

    public final void remove() {
        CNM.removeItem(this);
    }
    
    public final void setCount(int c) {
        count = c;
        CNM.notifyItemChanged(this);
    }
    
    public final int getCount() {
        return count;
    }
    
    public final void addCount(int c) {
        // Example: a count of 4 plus 3 gives 5, not 7.
        setCount(Math.min(getCount() + c, 5));
    }
    
    public final void consume() {
        // A count of 1 removes the item instead of going to 0, so this path never reports a count
        // of 0.
        if (count == 1) {
            remove();
            return;
        }
        setCount(getCount() - 1);
    }    
    
    public final void save(DataOutputStream dos) throws IOException {
        super.save(dos);
        dos.writeInt(kind);
        dos.writeInt(count);
    }

    public final void load(DataInputStream dis) throws IOException {
        super.load(dis);
        kind = dis.readInt();
        count = dis.readInt();
    }
}
