/*
 * Keeps form blocks in display order as a list of IDs plus an ID-to-block map, and the two must
 * always change together. A block whose type descriptor is "ListTypeLayoutBlock" is cast to
 * SimpleLayoutBlock, and its upper and lower fixed block IDs (0 meaning none) are left out of
 * display lists. Those fixed blocks are also deleted along with it and never become a move
 * target's predecessor.
 */
package jp.co.fenritia.insuite.smartcab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;

/**
 * FormBlock をコレクションで管理するためのクラス。
 *
 */
public class FormBlockList {
    
    /** FormブロックのIDを表示順に保持するリスト。 */
    private final List<Integer> blockList = new ArrayList<Integer>();
    
    /** リストに含まれているIDとFormBlockとの関連を保持する */
    private final Map<Integer, FormBlock> blockMap = new HashMap<Integer, FormBlock>();
    
    /**
     * SmartFormクラスが持つFormBlockのリストを取得する。
     * @return FormBlockのリスト。
     */
    public synchronized List<FormBlock> getList(){
        // Builds a new list in blockList order from map lookups, so callers can change the result
        // without affecting this object.
        List<FormBlock> temporaryList = new ArrayList<FormBlock>(blockList.size());
        for(Integer i: blockList){
            FormBlock _block = blockMap.get(i);
            temporaryList.add(_block);
        }
        return temporaryList;
    }
    
    /**
     * 表示されるFormBlockリストを取得する
     * 上下固定レイアウトに属すブロックは除く
     * @return FormBlockのリスト。
     */
    public List<FormBlock> getDisplayList(){
        // Resolves the IDs from getDisplayBlockIdList through the map, so fixed blocks are already
        // excluded.
        List<FormBlock> temporaryList = new ArrayList<FormBlock>();
        for(Integer i: getDisplayBlockIdList()){
            FormBlock _block = blockMap.get(i);
            temporaryList.add(_block);
        }
        return temporaryList;
    }
    
    /**
     * 上下固定レイアウトブロックに属す(つまり表示されない)ブロックIDのリストを取得する
     * @return 上下固定レイアウトブロックに属すブロックIDのリスト
     */
    public List<Integer> getFixedBlockIdList(){
        List<Integer> fixedBlockIdList = new ArrayList<Integer>();
        List<FormBlock> temporaryList = getList();
        for(FormBlock _block: temporaryList){
            // The type check is a string match, so any block reporting this descriptor must be a
            // SimpleLayoutBlock or the cast throws ClassCastException.
            if("ListTypeLayoutBlock".equals(_block.getTypeDescriptor())){
                int upper = ((SimpleLayoutBlock)_block).getUpperFixedBlockId();
                int lower = ((SimpleLayoutBlock)_block).getLowerFixedBlockId();
                // Example: upper 5 and lower 0 adds only 5, because 0 means no fixed block.
                if(upper != 0){
                    fixedBlockIdList.add(upper);
                }
                if(lower != 0){
                    fixedBlockIdList.add(lower);
                }
            }
        }
        return fixedBlockIdList;
    }
    
    /**
     * 表示されるFormBlockIDリストを取得する
     * 上下固定レイアウトに属すブロックは除く
     * @return FormBlockのIDのリスト。
     */
    public synchronized List<Integer> getDisplayBlockIdList(){
        // Copies the order first and then removes fixed IDs by value. remove gets an Integer, so
        // it removes by value rather than by index. Example: [1,5,2] with fixed [5] gives [1,2].
        List<Integer> showBlockIdList = new ArrayList<Integer>();
        for(Integer blockId: blockList){
            showBlockIdList.add(blockId);
        }
        for(Integer fixedBlockId: getFixedBlockIdList()){
            showBlockIdList.remove(fixedBlockId);
        }
        return showBlockIdList;
    }
    
    /**
     * 指定したIDのFormBlockを返す。
     * @param id 対象のID
     * @return 目的のFormBlock。存在しない場合はnull。
     */
    public synchronized FormBlock getBlock(int id) {
        // Returns null for an unknown ID.
        return blockMap.get(id);
    }
    
    /**
     * ブロックを最後尾に追加する。
     * @param block 追加するブロック。
     */
    public synchronized void addBlock(FormBlock block) {
        // Appends at the end. If the ID is already present, it appears twice in the list while the
        // map keeps only the newer block.
        Integer id = new Integer(block.getId());
        blockList.add(id);
        blockMap.put(id, block);
    }
    
    /**
     * リストの指定の位置に、ブロックを追加する。
     * @param blockId 位置を指定するブロック。
     * @param block 追加するブロック。
     */
    public synchronized void addBlock(int blockId, FormBlock block) {
        // The new block takes the position of blockId and pushes it down. Example: [1,2,3] with
        // addBlock(2, block 4) gives [1,4,2,3].
        int pos = blockList.indexOf(new Integer(blockId));
        if (pos >= 0) {
            Integer id = new Integer(block.getId());
            blockList.add(pos, id);
            blockMap.put(id, block);
        } else {
            // 位置が見つからない場合は、単にリストの最後尾に追加する。
            addBlock(block);
        }
    }
    
    /**
     * リストから、ブロックを削除する。リストに存在しないブロックを指定された場合、何もしない。
     * @param block 削除するブロック。
     */
    public synchronized void removeBlock(FormBlock block) {
        removeBlock(block.getId());
    }
    
    /**
     * リストから、ブロックを削除する。リストに存在しないブロックのIDを指定された場合、何もしない。
     * @param blockId 削除するブロックのID。
     */
    public synchronized void removeBlock(int blockId) {
        // リストに存在するIDのみ削除できる。
        Integer id = new Integer(blockId);
        // An unknown ID does nothing.
        if(blockList.contains(id)){
            //上下固定レイアウトブロックだったら
            FormBlock _block = blockMap.get(id);
            // A layout block first removes its fixed blocks recursively. The recursion re-enters
            // the same lock, because synchronized is reentrant.
            if("ListTypeLayoutBlock".equals(_block.getTypeDescriptor())){
                int upper = ((SimpleLayoutBlock)_block).getUpperFixedBlockId();
                int lower = ((SimpleLayoutBlock)_block).getLowerFixedBlockId();
                //上固定レイアウトブロックを削除
                if(upper != 0){
                    removeBlock(upper);
                }
                //下固定レイアウトブロックを削除
                if(lower != 0){
                    removeBlock(lower);
                }
            }
            //ブロック自身を削除
            blockList.remove(id);
            // Removes the map entry as well as the list entry, so both stay in step.
            blockMap.remove(id);
        }
    }
    
    /**
     * 指定されたIDのFormBlockをリスト内で一つ上に移動する。
     * @param blockId 上に移動するFormBlockのID
     */
    public synchronized void upBlock(int blockId) {
        // リストのIDから見つける。
        int pos = blockList.indexOf(new Integer(blockId));
        // もし、先頭にあるなら、何もしない。
        if(pos > 0){
            // Only runs for pos > 0, so a missing ID (-1) or the first block is ignored. Example:
            // [1,7,2] with 7 fixed and upBlock(2) gives [1,7], then [2,1,7].
            Integer id = blockList.get(pos);
            // リストから削除
            blockList.remove(pos);
            // 一つ上の位置に挿入
            // ただし、固定ブロックの直前には挿入しない
            List<Integer> fixedList = getFixedBlockIdList();
            int originalPos = pos;
            for(; pos >= 1; pos--){
                if(!fixedList.contains(blockList.get(pos-1))){
                    blockList.add(pos - 1, id); 
                    break;
                }
            }
            // 挿入できる位置がない場合は元の位置に戻す
            if(pos < 1){
                // Reached when every earlier entry is fixed. Example: [7,2] with 7 fixed stays
                // [7,2].
                blockList.add(originalPos, id);
            }
        }        
    }
    
    /**
     * 指定されたIDのFormBlockをリスト内で一つ下に移動する。
     * @param blockId 下に移動するFormBlockのID
     */
    public synchronized void downBlock(int blockId) {
        // リストのIDから見つける。
        int pos = blockList.indexOf(new Integer(blockId));
        // もし、最後にあるなら、何もしない。
        if(pos >= 0 && pos < blockList.size() -1){
            // Skips past fixed blocks, and the end of the list is always accepted. Example:
            // [1,2,7,3] with 7 fixed and downBlock(1) gives [2,7,1,3].
            Integer id = blockList.get(pos);
            // リストから削除
            blockList.remove(pos);
            // 一つ下の位置に挿入
            // ただし、固定ブロックの直前には挿入しない（末尾には挿入できる）
            List<Integer> fixedList = getFixedBlockIdList();
            for(; pos < blockList.size(); pos++){
                if(pos + 1 >= blockList.size() || !fixedList.contains(blockList.get(pos+1))){
                    blockList.add(pos+1, id); 
                    break;
                }
            }
        }        
    }
    
    /**
     * 指定したIDの入ったFormBlockを返す
     * @param id - ID
     * @return - 目的のブロック
     */
    public FormBlock findBlock(int id){
        // Same lookup as getBlock but without taking the lock; returns null for an unknown ID.
        return blockMap.get(id); 
    }
}
