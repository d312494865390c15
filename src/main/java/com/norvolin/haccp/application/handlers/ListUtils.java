/*
 * Replaces tasks in a list with tasks that have the same id from elsewhere, returning a new
 * mutable copy and leaving the input lists unchanged. The single-task overload swaps in one task,
 * and the list overload does the same for every id the two lists share. Matching is by id only,
 * and entries whose id has no match keep their position and object.
 */
package com.norvolin.haccp.application.handlers;

import kotlin.collections.CollectionsKt;

import com.norvolin.haccp.models.InHouseControlTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ListUtils {

    public static final ListUtils INSTANCE = new ListUtils();

    private ListUtils() {

    }

    /**
     * The index counts along targetList, and resultList is a copy in the same order, so the index
     * lines up. With ids [3, 7, 7] and taskToSync id 7, index 1 is replaced and index 2 keeps its
     * old task. With id 9, an unchanged copy is returned.
     */
    public final List<InHouseControlTask> getSynchronizedTaskList(InHouseControlTask taskToSync, List<? extends InHouseControlTask> targetList) {
        List resultList = CollectionsKt.toMutableList(targetList);
        Iterator<? extends InHouseControlTask> taskIterator = targetList.iterator();

        // index of the first task with the same id, -1 if none
        int index = 0;
        while (true) {
            if (!taskIterator.hasNext()) {
                index = -1;
                break;
            }

            if (taskIterator.next().getId() == taskToSync.getId()) {
                break;
            }

            ++index;
        }

        if (index > -1) {
            resultList.set(index, taskToSync);
        }

        return resultList;
    }

    public final List<InHouseControlTask> getSynchronizedTaskList(List<? extends InHouseControlTask> sourceList, List<? extends InHouseControlTask> targetList) {
        // collectionSizeOrDefault gives the list's size as the starting capacity for the id list.
        Collection sourceIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(sourceList, 10));

        for (Iterator<? extends InHouseControlTask> sourceIterator = sourceList.iterator(); sourceIterator.hasNext(); sourceIds.add(sourceIterator.next().getId())) {
        }

        Collection targetIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(targetList, 10));

        Iterable sharedIds;
        for (Iterator<? extends InHouseControlTask> targetIterator = targetList.iterator(); targetIterator.hasNext(); targetIds.add(targetIterator.next().getId())) {
        }

        // intersect returns a set, so each shared id is handled once even if it repeats in either
        // list.
        sharedIds = CollectionsKt.intersect(sourceIds, targetIds);
        List resultList = CollectionsKt.toMutableList(targetList);
        Iterator idIterator = sharedIds.iterator();


        // For each shared id, its first index is found in both lists and the source task is placed
        // at that target position. With source ids [4, 2] and target ids [1, 2, 4], target index 1
        // gets source[1], index 2 gets source[0], and index 0 keeps task 1.
        while (idIterator.hasNext()) {
            int taskId = ((Number) idIterator.next()).intValue();
            Iterator<? extends InHouseControlTask> taskIterator = sourceList.iterator();

            int sourceIndex = 0;

            int targetIndex = 0;
            while (true) {
                if (!taskIterator.hasNext()) {
                    sourceIndex = -1;
                    break;
                }

                if (taskIterator.next().getId() == taskId) {
                    break;
                }

                ++sourceIndex;
            }
            taskIterator = targetList.iterator();

            while (true) {
                if (!taskIterator.hasNext()) {
                    targetIndex = -1;
                    break;
                }

                if (taskIterator.next().getId() == taskId) {
                    break;
                }

                ++targetIndex;
            }

            // An id taken from the intersection occurs in both lists, so both searches find it and
            // the -1 sentinel does not apply here.
            if (sourceIndex > -1 && targetIndex > -1) {
                resultList.set(targetIndex, sourceList.get(sourceIndex));
            }
        }

        return resultList;
    }
}
